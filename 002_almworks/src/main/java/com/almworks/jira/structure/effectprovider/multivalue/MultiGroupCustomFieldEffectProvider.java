/*
 * Edits a multi-group custom field on an issue. Group names serve as keys and are looked up
 * through the group manager. Current groups are read from the resolved custom field through an
 * accessor, and a missing value counts as an empty list. validate rejects the change whenever the
 * field's type is not in multiple mode, whatever groups are chosen. A static helper builds a
 * stored effect that moves the issue from one group to another in a given field.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.MultiValueEffectProvider;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiGroupCustomFieldEffectProvider extends MultiValueEffectProvider<String, Group> {
  /**
   * Used by keyToValue to look up a group by its name.
   */
  private final GroupManager myGroupManager;

  public MultiGroupCustomFieldEffectProvider(@NotNull EffectProviderHelper providerHelper, @NotNull GroupManager groupManager) {
    super(providerHelper, providerHelper.customField(MultiGroupCFType.class), "s.ext.effect.error.no-group");
    myGroupManager = groupManager;
  }

  public static StoredEffect moveEffect(Issue issue, CustomField customField, Group from, Group to) {
    return MultiValueEffectProvider.moveEffect("com.almworks.jira.structure:multi-group-custom-field-effect-provider", issue, customField,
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
  protected Collection<Group> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    // The provider is built for a field type, not for one field, so the target field is taken from
    // the resolved parameters on each call. Its type is then cast to MultiGroupCFType to build the
    // accessor.
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    Collection<Group> groups = CustomFieldAccessors.groupsAccessor(customField, (MultiGroupCFType) customField.getCustomFieldType())
        .la(issue);
    // An issue with no value in the field gives an empty collection, not null.
    return groups == null ? Collections.emptyList() : groups;
  }

  @Nullable
  @Override
  protected Group keyToValue(@NotNull String key) {
    // The result is nullable, because a name with no matching group has no value.
    return myGroupManager.getGroup(key);
  }

  @NotNull
  @Override
  protected String valueToKey(@NotNull Group value) {
    return value.getName();
  }

  @NotNull
  @Override
  protected String valueToString(@NotNull Group value) {
    return value.getName();
  }

  @NotNull
  @Override
  protected String describeUnknownValue(@NotNull String key) {
    // The key is not passed as an argument, so this text does not name the unknown group.
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.group");
  }

  @Nullable
  @Override
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<Group> newValues, @NotNull Collection<Group> oldValues,
      @NotNull ResolvedParameters rp)
  {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    MultiGroupCFType cfType = (MultiGroupCFType) customField.getCustomFieldType();
    // A field of this type that is not in multiple mode is rejected, and the error names the field
    // and its id.
    if (!cfType.isMultiple())
      return new I18nText("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type", customField.getName(), customField.getId());
    return null;
  }
}
