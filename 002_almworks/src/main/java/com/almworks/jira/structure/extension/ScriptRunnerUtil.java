package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ScriptRunner's single issue picker fields as the plug-in sees them. The plug-in carries no client of ScriptRunner's
 * field types, so no custom field type is taken for its issue picker: such fields are not grouped nor written.
 */
public class ScriptRunnerUtil {
  public static final String SINGLE_ISSUE_PICKER_EFFECT_PROVIDER = "com.almworks.jira.structure:scriptrunner-single-issue-picker-effect-provider";

  public static boolean isSingleIssuePickerCustomField(@Nullable CustomFieldType<?, ?> type) {
    // Answers false for every type, null included.
    return false;
  }

  /** The issue that the picker field holds on the issue; null when it holds none. */
  @Nullable
  public static Issue getValueFromIssue(@NotNull Issue issue, @NotNull CustomField field) {
    Object value = field.getValue(issue);
    // Any value that is not an Issue gives null, and so does no value at all.
    return value instanceof Issue ? (Issue) value : null;
  }

  @NotNull
  public static StoredEffect setIssuePickerCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Issue value) {
    // The issue and field are named by id. A null value is stored as a null "value" parameter.
    return StoredEffect.builder(SINGLE_ISSUE_PICKER_EFFECT_PROVIDER)
      .setParameter("issue", issue.getId())
      .setParameter("customField", field.getId())
      .setParameter("value", value != null ? value.getId() : null)
      .build();
  }
}
