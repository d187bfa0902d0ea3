/*
 * Lets an effect set the Reporter system field. The reporter parameter resolves an ApplicationUser
 * through the item resolver, equality uses the user key, and the update writes the user name into
 * issue input. Conflict values and effect and success descriptions are passed through
 * I18nTextUnresolved with the same item resolver.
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
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link EffectProvider} for JIRA issue field Reporter
 */
public class ReporterEffectProvider extends SingleValueEffectProvider<ApplicationUser> {
  private final EffectProviderParameter<ApplicationUser> myReporterParameter;

  /**
   * @param providerHelper helper services for effect providers
   */
  public ReporterEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.field("reporter"));
    // The user parameter is registered under key "reporter" and shares the helper's item resolver
    // with the text handling below.
    myReporterParameter = addParameter(new UserParameter(providerHelper.getItemResolver(), "reporter"));
  }

  @Override
  protected EffectProviderParameter<ApplicationUser> getValueParameter() {
    return myReporterParameter;
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable ApplicationUser value, @NotNull ResolvedParameters rp) {
    // The reporter is set by user name from StructureUtil.getUserName, while equality below uses
    // the user key; both come from the same ApplicationUser.
    iip.setReporterId(StructureUtil.getUserName(value));
  }

  @Override
  protected ApplicationUser getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getReporter();
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable ApplicationUser value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setIssueReporter(issue, value);
  }
  
  @Override
  protected boolean isEqualToOldValue(ApplicationUser value, ApplicationUser oldValue, ResolvedParameters rp) {
    // Two users with the same key count as equal even when they are different objects.
    return myProviderHelper.valuesEqualByKey(value, oldValue, ApplicationUser::getKey);
  }

  @Override
  protected String formatConflictValue(String value) {
    // The raw conflict value is turned into display text by resolving it as a user parameter
    // through the item resolver.
    return I18nTextUnresolved.resolveUserParameter(myProviderHelper.getItemResolver(), value);
  }

  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    // The base description is converted with the item resolver so user references in it can be
    // shown by the resolver; describeSuccess below does the same with the success text.
    return I18nTextUnresolved.toUnresolved(myProviderHelper.getItemResolver(), super.describeEffect(rp));
  }
  
  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    return I18nTextUnresolved.toUnresolved(myProviderHelper.getItemResolver(), super.describeSuccess(rp));
  }
}
