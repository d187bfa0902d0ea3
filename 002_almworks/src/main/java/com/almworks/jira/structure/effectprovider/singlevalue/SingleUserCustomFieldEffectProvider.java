/*
 * Sets a single user custom field to one user from the "value" parameter. Users are compared by
 * user key but written to the issue input by user name. Among these single-value providers, only
 * this one reworks user-facing text. Conflict values and the base class's success and effect
 * descriptions pass through I18nTextUnresolved together with the item resolver.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.I18nTextUnresolved;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.UserParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleUserCustomFieldEffectProvider extends SingleValueEffectProvider<ApplicationUser> {
  private final EffectProviderParameter<ApplicationUser> myValueParameter;

  public SingleUserCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.customField(UserCFType.class));
    myValueParameter = addParameter(new UserParameter(providerHelper.getItemResolver(), "value"));
  }

  @Override
  protected EffectProviderParameter<ApplicationUser> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected boolean isEqualToOldValue(ApplicationUser value, ApplicationUser oldValue, ResolvedParameters resolvedParameters) {
    // Two users match when getKey returns equal keys.
    return myProviderHelper.valuesEqualByKey(value, oldValue, ApplicationUser::getKey);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable ApplicationUser value, @NotNull ResolvedParameters resolvedParameters) {
    // The input gets the user name from StructureUtil.getUserName, not the key that
    // isEqualToOldValue compares.
    iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(resolvedParameters), StructureUtil.getUserName(value));
  }

  @Override
  protected ApplicationUser getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    // The current user is read from the issue through the user accessor of the resolved field.
    return CustomFieldAccessors.userAccessor(myFieldTypeDescriptor.resolveCustomField(resolvedParameters)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable ApplicationUser value, @NotNull ResolvedParameters resolvedParameters) {
    return CoreEffects.setSingleUserCustomField(issue, myFieldTypeDescriptor.resolveCustomField(resolvedParameters), value);
  }

  @Override
  protected String formatConflictValue(String value) {
    // The conflict value arrives as a string and is resolved against the item resolver as a user
    // parameter before it is shown.
    return I18nTextUnresolved.resolveUserParameter(myProviderHelper.getItemResolver(), value);
  }

  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    // Takes the base description and converts it with the item resolver, just as describeEffect
    // does below.
    return I18nTextUnresolved.toUnresolved(myProviderHelper.getItemResolver(), super.describeSuccess(rp));
  }

  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    return I18nTextUnresolved.toUnresolved(myProviderHelper.getItemResolver(), super.describeEffect(rp));
  }
}
