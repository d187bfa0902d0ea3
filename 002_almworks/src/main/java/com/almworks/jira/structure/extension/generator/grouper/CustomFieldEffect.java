/*
 * Base for issue updates that write one custom field, looked up by id through CustomFieldManager
 * each time it is needed. updateIssueParameters resolves the field and blocks with a localized
 * message if it is missing. Otherwise it calls the subclass hook and returns an explanation naming
 * the field and issue key only when the hook reports success. validateResult then checks that the
 * validated field values hold an entry under the field id, and blocks when they do not.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;

abstract class CustomFieldEffect extends UpdateIssueEffect {
  static final String EFFECT_EXPLANATION = "s.ext.gen.grouper.issuefield.effect.custom";
  @NotNull
  protected final String myFieldId;
  protected final CustomFieldManager myCustomFieldManager;

  public CustomFieldEffect(ItemResolver itemResolver, IssueService issueService, CustomFieldManager customFieldManager,
    long issueId, @NotNull String fieldId)
  {
    super(itemResolver, issueService, issueId);
    myCustomFieldManager = customFieldManager;
    myFieldId = fieldId;
  }

  /**
   * A null result covers two cases: the block for a missing field, and a false return from the
   * subclass hook.
   */
  @Override
  protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
    final CustomField customField = myCustomFieldManager.getCustomFieldObject(myFieldId);
    if (customField == null) {
      context.block(
        StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-field"));
    } else {
      if (updateIssueParameters(issue, customField, iip, context))
        return StructureUtil.getTextInCurrentUserLocale(EFFECT_EXPLANATION, customField.getName(), issue.getKey());
    }
    return null;
  }

  /**
   * Subclasses put the field's value into iip and return false to cancel; they may block through
   * the context first.
   */
  protected abstract boolean updateIssueParameters(@NotNull Issue issue, @NotNull CustomField customField,
    @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context);

  /**
   * Blocks with the field's name and the issue key when the validated values hold nothing under
   * myFieldId. The field is fetched again here because it is not kept between calls.
   */
  @Override
  protected boolean validateResult(@NotNull Issue issue, @NotNull IssueService.UpdateValidationResult vr,
    @NotNull StructureGenerator.EffectContext context)
  {
    if (vr.getFieldValuesHolder().get(myFieldId) == null) {
      final CustomField customField = myCustomFieldManager.getCustomFieldObject(myFieldId);
      context.block(
        StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-value",
          JiraFunc.FIELD_NAME.la(customField), JiraFunc.ISSUE_KEY.la(vr.getIssue())));
      return false;
    }
    return true;
  }
}
