/*
 * Effect provider for multi-group custom fields, where keys are group names and values are Group
 * objects looked up in the GroupManager. Keys come from the effect parameters as a list of
 * strings. The issue's current groups are read through a custom field accessor for the field
 * resolved from the parameters. The update goes through the shared custom-field runnable with the
 * group-name keys. validate rejects a field whose MultiGroupCFType is not set to multiple, so
 * single-group fields of this type are refused before any change is made.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.Response;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiGroupCustomFieldEffectProvider extends MultiValueEffectProvider<String, Group> {
  private final GroupManager myGroupManager;

  public MultiGroupCustomFieldEffectProvider(ItemResolver itemResolver, IssueService issueService,
    CustomFieldManager customFieldManager, GroupManager groupManager)
  {
    super(itemResolver, issueService, customField(MultiGroupCFType.class, customFieldManager),
      "s.ext.effect.error.no-group");
    myGroupManager = groupManager;
  }

  /**
   * Group names serve as the ids, and a null group becomes null on that side of the move.
   */
  public static StoredEffect moveEffect(Issue issue, CustomField customField, Group from, Group to) {
    return moveEffect(
      "com.almworks.jira.structure:multi-group-custom-field-effect-provider",
      issue, customField,
      from == null ? null : from.getName(),
      to == null ? null : to.getName());
  }

  @NotNull
  @Override
  protected List<String> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    return StructureUtil.getMultiParameter(parameters, key);
  }

  @NotNull
  @Override
  protected Collection<Group> getIssueValue(@NotNull Issue issue, ResolvedParameters parameters) {
    // The custom field is resolved from the parameters on each call, so one provider instance
    // handles any field of this type.
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(parameters);
    Collection<Group> groups = CustomFieldAccessors.groupsAccessor(customField, (MultiGroupCFType) customField.getCustomFieldType()).la(issue);
    // A null result from the accessor becomes an empty list, so callers get a collection even when
    // the field has no value.
    return groups == null ? Collections.emptyList() : groups;
  }

  @Nullable
  @Override
  protected Group keyToValue(@NotNull String key) {
    // The lookup is by exact name as given. The result can be null, as the annotation allows.
    return myGroupManager.getGroup(key);
  }

  @NotNull
  @Override
  protected String valueToKey(@NotNull Group group) {
    // The key and the display text are both the group name, so a group converts back to the same
    // string it was looked up by.
    return group.getName();
  }

  @NotNull
  @Override
  protected String valueToString(@NotNull Group group) {
    return group.getName();
  }

  @NotNull
  @Override
  protected String describeUnknownValue(@NotNull String key) {
    // The description is a generic localized text and does not include the unknown key itself.
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.group");
  }

  @NotNull
  @Override
  protected Response<RunnableE<StructureException>> keysToRunnable(@NotNull Set<String> keys,
    @NotNull Collection<Group> newValues, @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    // The keys are written, not the newValues objects. The cast assumes the descriptor resolved a
    // custom field.
    return updateIssueCustomFieldRunnable(issue, (CustomField) field, keys, rp);
  }

  @Nullable
  @Override
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<Group> newValues,
    @NotNull Collection<Group> oldValues, @NotNull ResolvedParameters rp)
  {
    CustomField cf = myFieldTypeDescriptor.resolveCustomField(rp);
    MultiGroupCFType cft = (MultiGroupCFType) cf.getCustomFieldType();
    // A field of this type configured for a single group fails here with an error naming the field
    // and its id.
    if (!cft.isMultiple())
      return new I18nText("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type", cf.getName(), cf.getId());
    return null;
  }
}
