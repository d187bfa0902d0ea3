/*
 * Sets a single-valued group custom field to one group taken from the "value" parameter. The
 * descriptor only matches MultiGroupCFType fields. resolve further rejects those configured for
 * several groups, so only single group pickers reach the base resolve. Groups are compared and
 * written by name. The current value is read from the field's group collection, and the first
 * group in it is taken.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.GroupParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.Response;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleGroupCustomFieldEffectProvider extends SingleValueEffectProvider<Group> {
  private final EffectProviderParameter<Group> myValueParameter;

  public SingleGroupCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.customField(MultiGroupCFType.class));
    myValueParameter = addParameter(new GroupParameter(providerHelper.getItemResolver(), "value"));
  }

  @Override
  public EffectProviderParameter<Group> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected boolean isEqualToOldValue(Group value, Group oldValue, ResolvedParameters resolvedParameters) {
    // Two groups are equal when their names match.
    return myProviderHelper.valuesEqualByKey(value, oldValue, Group::getName);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Group value, @NotNull ResolvedParameters resolvedParameters) {
    // Input parameters take the group name. A null value sends null in place of a name.
    iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(resolvedParameters), value == null ? null : value.getName());
  }

  @Override
  protected Group getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(resolvedParameters);
    // The cast relies on the field's type being MultiGroupCFType, which resolve checks before
    // delegating.
    Collection<Group> groups = CustomFieldAccessors.groupsAccessor(customField, (MultiGroupCFType) customField.getCustomFieldType()).la(issue);
    // A null or empty collection yields null, meaning no group. When several groups are present,
    // only the first one from the iterator is returned.
    return groups != null && !groups.isEmpty() ? groups.iterator().next() : null;
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Group value, @NotNull ResolvedParameters resolvedParameters) {
    return CoreEffects.setSingleGroupCustomField(issue, myFieldTypeDescriptor.resolveCustomField(resolvedParameters), value);
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(resolvedParameters);
    CustomFieldType<?, ?> cfType = customField.getCustomFieldType();
    // Both conditions must hold. A group field of another class, or one whose isMultiple() is
    // true, gets the wrong-type error below. For example, a multi-group picker fails here even
    // though the descriptor matched it.
    if (cfType instanceof MultiGroupCFType && !((MultiGroupCFType) cfType).isMultiple()) {
      return super.resolve(issue, resolvedParameters);
    } else {
      return Response.error("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type", customField.getName(), customField.getId());
    }
  }
}
