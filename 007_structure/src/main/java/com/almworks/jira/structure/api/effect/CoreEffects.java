package com.almworks.jira.structure.api.effect;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory of {@link StoredEffect}s for the effect providers that come with Structure: issue
 * fields, custom fields, comments, sprints and warnings. Each effect names its provider by module
 * key and carries the issue id ("issue") and the value in its stored form: ids for issue
 * constants, versions, components, options and projects, keys for users, names for groups, epoch
 * milliseconds for dates. A null value clears the field.
 */
public final class CoreEffects {
  /**
   * The plugin key, a provider name and "-effect-provider" make the module key an effect is sent
   * to; for example, "assignee" becomes com.almworks.jira.structure:assignee-effect-provider.
   */
  private static final String PLUGIN_KEY = "com.almworks.jira.structure:";
  /**
   * Warnings have their own provider, and their module key is not built by issueEffect.
   */
  private static final String WARNING_PROVIDER = PLUGIN_KEY + "warning-effect-provider";

  private CoreEffects() {}

  /**
   * An effect that cannot be applied and only shows the message, for the given items.
   */
  @NotNull
  public static StoredEffect emitWarning(@NotNull I18nText message, @Nullable Collection<ItemIdentity> affectedItems) {
    // Arguments are stored as strings. String.valueOf turns a null argument into "null" rather
    // than dropping it, so each argument keeps its position.
    List<String> arguments = new ArrayList<>();
    Object[] args = message.getArguments();
    // A message without arguments still gets an empty "arguments" list, not a missing parameter.
    if (args != null) {
      for (Object arg : args) arguments.add(String.valueOf(arg));
    }
    List<String> items = new ArrayList<>();
    if (affectedItems != null) {
      for (ItemIdentity item : affectedItems) {
        // Null items are skipped. The others are stored as their toString form, which is the form
        // the warning provider receives.
        if (item != null) items.add(item.toString());
      }
    }
    // A warning carries no issue id; it names the items it concerns through "affectedItems"
    // instead.
    return StoredEffect.builder(WARNING_PROVIDER)
      .setParameter("i18nKey", message.getI18nKey())
      .setParameter("arguments", arguments)
      .setParameter("affectedItems", items)
      .build();
  }

  @NotNull
  public static StoredEffect addIssueComment(@NotNull Issue issue, @NotNull String body) {
    return issueEffect("add-comment", issue).setParameter("comment", body).build();
  }

  @NotNull
  public static StoredEffect deleteIssueComment(@NotNull Issue issue, @NotNull Comment comment) {
    // Only the comment's id is stored, next to the issue id.
    return issueEffect("delete-comment", issue).setParameter("comment", comment.getId()).build();
  }

  /**
   * Moves the issue to the sprint with the given id (out of any sprint if null).
   */
  @NotNull
  public static StoredEffect setSprint(@NotNull Issue issue, @Nullable Long sprintId) {
    // A null sprint id is stored as null under "to", which takes the issue out of any sprint.
    return issueEffect("sprint", issue).setParameter("to", sprintId).build();
  }

  @NotNull
  public static StoredEffect assignIssue(@NotNull Issue issue, @Nullable ApplicationUser value) {
    // Users are stored by key, not by name; a null user stores null, which clears the assignee.
    return issueEffect("assignee", issue).setParameter("assignee", userKey(value)).build();
  }

  @NotNull
  public static StoredEffect setIssueReporter(@NotNull Issue issue, @Nullable ApplicationUser value) {
    return issueEffect("reporter", issue).setParameter("reporter", userKey(value)).build();
  }

  @NotNull
  public static StoredEffect setIssuePriority(@NotNull Issue issue, @Nullable Priority value) {
    // Issue constants are stored by their string id, and null clears the field.
    return issueEffect("priority", issue).setParameter("priority", constantId(value)).build();
  }

  @NotNull
  public static StoredEffect setIssueStatus(@NotNull Issue issue, @Nullable Status value) {
    return issueEffect("status", issue).setParameter("status", constantId(value)).build();
  }

  @NotNull
  public static StoredEffect setIssueResolution(@NotNull Issue issue, @Nullable Resolution value) {
    return issueEffect("resolution", issue).setParameter("resolution", constantId(value)).build();
  }

  @NotNull
  public static StoredEffect setIssueSummary(@NotNull Issue issue, @Nullable String value) {
    return issueEffect("summary", issue).setParameter("summary", value).build();
  }

  @NotNull
  public static StoredEffect setIssueDescription(@NotNull Issue issue, @Nullable String value) {
    return issueEffect("description", issue).setParameter("description", value).build();
  }

  @NotNull
  public static StoredEffect setIssueEnvironment(@NotNull Issue issue, @Nullable String value) {
    return issueEffect("environment", issue).setParameter("environment", value).build();
  }

  @NotNull
  public static StoredEffect setIssueDueDate(@NotNull Issue issue, @Nullable Date value) {
    // Dates become epoch milliseconds; for example, a Date 1500 ms after the epoch is stored as
    // 1500L. Only the instant is kept, with no time zone.
    return issueEffect("due-date", issue).setParameter("dueDate", millis(value)).build();
  }

  @NotNull
  public static StoredEffect setOriginalEstimate(@NotNull Issue issue, @Nullable Long value) {
    // The estimate is stored as given, and null clears it.
    return issueEffect("original-estimate", issue).setParameter("originalEstimate", value).build();
  }

  @NotNull
  public static StoredEffect setRemainingEstimate(@NotNull Issue issue, @Nullable Long value) {
    return issueEffect("remaining-estimate", issue).setParameter("remainingEstimate", value).build();
  }

  @NotNull
  public static StoredEffect setTextCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable String value) {
    // Custom-field effects carry the field id next to the issue id, so one provider serves every
    // field of its type.
    return customFieldEffect("text-custom-field", issue, field).setParameter("value", value).build();
  }

  @NotNull
  public static StoredEffect setNumberCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Double value) {
    return customFieldEffect("number-custom-field", issue, field).setParameter("value", value).build();
  }

  @NotNull
  public static StoredEffect setSingleUserCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable ApplicationUser value) {
    return customFieldEffect("single-user-custom-field", issue, field).setParameter("value", userKey(value)).build();
  }

  @NotNull
  public static StoredEffect setProjectPickerCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Project value) {
    // Project, version and option values are stored by their id, and a null value stores null.
    return customFieldEffect("project-picker-custom-field", issue, field).setParameter("value", value == null ? null : value.getId()).build();
  }

  @NotNull
  public static StoredEffect setSingleVersionCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Version value) {
    return customFieldEffect("single-version-custom-field", issue, field).setParameter("value", value == null ? null : value.getId()).build();
  }

  @NotNull
  public static StoredEffect setSingleSelectCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Option value) {
    return customFieldEffect("single-select-custom-field", issue, field).setParameter("value", value == null ? null : value.getOptionId()).build();
  }

  @NotNull
  public static StoredEffect setCascadeCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Option value) {
    // A cascade value is stored as one option id, in the same form as a single select.
    return customFieldEffect("cascade-custom-field", issue, field).setParameter("value", value == null ? null : value.getOptionId()).build();
  }

  @NotNull
  public static StoredEffect setDateCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Date value) {
    return customFieldEffect("date-custom-field", issue, field).setParameter("value", millis(value)).build();
  }

  @NotNull
  public static StoredEffect setDateTimeCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Date value) {
    // Stored exactly like setDateCustomField; only the provider name differs.
    return customFieldEffect("date-time-custom-field", issue, field).setParameter("value", millis(value)).build();
  }

  @NotNull
  public static StoredEffect setSingleGroupCustomField(@NotNull Issue issue, @NotNull CustomField field, @Nullable Group value) {
    // Groups are stored by name, not by id.
    return customFieldEffect("single-group-custom-field", issue, field).setParameter("value", value == null ? null : value.getName()).build();
  }

  @NotNull
  public static StoredEffect addIssueLabels(@NotNull Issue issue, @Nullable Collection<String> values) {
    // Add, remove and set of labels all go to one provider, and the parameter name says which to
    // do. Labels are their own key.
    return issueEffect("labels", issue).setParameter("add", keys(values, v -> v)).build();
  }

  @NotNull
  public static StoredEffect removeIssueLabels(@NotNull Issue issue, @Nullable Collection<String> values) {
    return issueEffect("labels", issue).setParameter("remove", keys(values, v -> v)).build();
  }

  @NotNull
  public static StoredEffect setIssueLabels(@NotNull Issue issue, @Nullable Collection<String> values) {
    // A null or empty collection is stored as an empty list under "set", not as null.
    return issueEffect("labels", issue).setParameter("set", keys(values, v -> v)).build();
  }

  @NotNull
  public static StoredEffect addIssueComponents(@NotNull Issue issue, @Nullable Collection<ProjectComponent> values) {
    // Components are stored by id; a null component or a null id is left out.
    return issueEffect("components", issue).setParameter("add", keys(values, ProjectComponent::getId)).build();
  }

  @NotNull
  public static StoredEffect removeIssueComponents(@NotNull Issue issue, @Nullable Collection<ProjectComponent> values) {
    return issueEffect("components", issue).setParameter("remove", keys(values, ProjectComponent::getId)).build();
  }

  @NotNull
  public static StoredEffect setIssueComponents(@NotNull Issue issue, @Nullable Collection<ProjectComponent> values) {
    return issueEffect("components", issue).setParameter("set", keys(values, ProjectComponent::getId)).build();
  }

  @NotNull
  public static StoredEffect addIssueAffectedVersions(@NotNull Issue issue, @Nullable Collection<Version> values) {
    return issueEffect("affects-versions", issue).setParameter("add", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect removeIssueAffectedVersions(@NotNull Issue issue, @Nullable Collection<Version> values) {
    return issueEffect("affects-versions", issue).setParameter("remove", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect setIssueAffectedVersions(@NotNull Issue issue, @Nullable Collection<Version> values) {
    return issueEffect("affects-versions", issue).setParameter("set", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect addIssueFixVersions(@NotNull Issue issue, @Nullable Collection<Version> values) {
    return issueEffect("fix-versions", issue).setParameter("add", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect removeIssueFixVersions(@NotNull Issue issue, @Nullable Collection<Version> values) {
    return issueEffect("fix-versions", issue).setParameter("remove", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect setIssueFixVersions(@NotNull Issue issue, @Nullable Collection<Version> values) {
    return issueEffect("fix-versions", issue).setParameter("set", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect addCustomFieldVersions(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Version> values) {
    return customFieldEffect("multi-versions-custom-field", issue, field).setParameter("add", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect removeCustomFieldVersions(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Version> values) {
    return customFieldEffect("multi-versions-custom-field", issue, field).setParameter("remove", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect setCustomFieldVersions(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Version> values) {
    return customFieldEffect("multi-versions-custom-field", issue, field).setParameter("set", keys(values, Version::getId)).build();
  }

  @NotNull
  public static StoredEffect addCustomFieldOptions(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Option> values) {
    return customFieldEffect("multi-select-custom-field", issue, field).setParameter("add", keys(values, Option::getOptionId)).build();
  }

  @NotNull
  public static StoredEffect removeCustomFieldOptions(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Option> values) {
    return customFieldEffect("multi-select-custom-field", issue, field).setParameter("remove", keys(values, Option::getOptionId)).build();
  }

  @NotNull
  public static StoredEffect setCustomFieldOptions(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Option> values) {
    return customFieldEffect("multi-select-custom-field", issue, field).setParameter("set", keys(values, Option::getOptionId)).build();
  }

  @NotNull
  public static StoredEffect addCustomFieldGroups(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Group> values) {
    return customFieldEffect("multi-group-custom-field", issue, field).setParameter("add", keys(values, Group::getName)).build();
  }

  @NotNull
  public static StoredEffect removeCustomFieldGroups(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Group> values) {
    return customFieldEffect("multi-group-custom-field", issue, field).setParameter("remove", keys(values, Group::getName)).build();
  }

  @NotNull
  public static StoredEffect setCustomFieldGroups(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<Group> values) {
    return customFieldEffect("multi-group-custom-field", issue, field).setParameter("set", keys(values, Group::getName)).build();
  }

  @NotNull
  public static StoredEffect addCustomFieldLabels(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<String> values) {
    return customFieldEffect("multi-labels-custom-field", issue, field).setParameter("add", keys(values, v -> v)).build();
  }

  @NotNull
  public static StoredEffect removeCustomFieldLabels(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<String> values) {
    return customFieldEffect("multi-labels-custom-field", issue, field).setParameter("remove", keys(values, v -> v)).build();
  }

  @NotNull
  public static StoredEffect setCustomFieldLabels(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<String> values) {
    return customFieldEffect("multi-labels-custom-field", issue, field).setParameter("set", keys(values, v -> v)).build();
  }

  @NotNull
  public static StoredEffect addCustomFieldUsers(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<ApplicationUser> values) {
    // Users in a collection are stored by key, in the same form as single-user values.
    return customFieldEffect("multi-user-custom-field", issue, field).setParameter("add", keys(values, ApplicationUser::getKey)).build();
  }

  @NotNull
  public static StoredEffect removeCustomFieldUsers(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<ApplicationUser> values) {
    return customFieldEffect("multi-user-custom-field", issue, field).setParameter("remove", keys(values, ApplicationUser::getKey)).build();
  }

  @NotNull
  public static StoredEffect setCustomFieldUsers(@NotNull Issue issue, @NotNull CustomField field, @Nullable Collection<ApplicationUser> values) {
    return customFieldEffect("multi-user-custom-field", issue, field).setParameter("set", keys(values, ApplicationUser::getKey)).build();
  }

  /**
   * Every issue effect starts with the issue id under "issue". The module key is the plugin key,
   * the provider name and "-effect-provider".
   */
  private static StoredEffect.Builder issueEffect(String provider, Issue issue) {
    return StoredEffect.builder(PLUGIN_KEY + provider + "-effect-provider").setParameter("issue", issue.getId());
  }

  private static StoredEffect.Builder customFieldEffect(String provider, Issue issue, CustomField field) {
    // Adds the custom field's string id under "customField", on top of the issue id.
    return issueEffect(provider, issue).setParameter("customField", field.getId());
  }

  @Nullable
  private static String userKey(@Nullable ApplicationUser user) {
    return user == null ? null : user.getKey();
  }

  @Nullable
  private static String constantId(@Nullable IssueConstant constant) {
    return constant == null ? null : constant.getId();
  }

  @Nullable
  private static Long millis(@Nullable Date date) {
    // Date.getTime is in UTC, so the stored value does not depend on the server's time zone.
    return date == null ? null : date.getTime();
  }

  /**
   * The stored keys of the values, in order, without nulls and repeats.
   */
  @NotNull
  private static <T> List<Object> keys(@Nullable Collection<T> values, @NotNull Function<T, ?> key) {
    // First-appearance order is kept, nulls and null keys are dropped, and a repeated key is kept
    // once; for example, [A, null, B, A] gives [id of A, id of B].
    List<Object> r = new ArrayList<>();
    if (values != null) {
      for (T value : values) {
        Object k = value == null ? null : key.apply(value);
        // The contains check is linear, so the loop is quadratic in the number of values. Keys
        // compare with equals, so equal Long ids count as repeats.
        if (k != null && !r.contains(k)) r.add(k);
      }
    }
    // The result is never null: with no values the list is empty.
    return r;
  }
}
