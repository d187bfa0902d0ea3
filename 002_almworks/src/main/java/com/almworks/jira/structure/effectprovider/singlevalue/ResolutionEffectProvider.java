/*
 * Lets an effect set an issue's system Resolution field. The resolution parameter resolves a
 * Resolution through the constants manager, and the current value comes straight from the issue.
 * Values are compared by id. A change is written into issue input as a resolution id or packed
 * into a stored effect.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.ResolutionParameter;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.resolution.Resolution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Effect provider for JIRA issue field Resolution
 */
public class ResolutionEffectProvider extends SingleValueEffectProvider<Resolution> {
  private final EffectProviderParameter<Resolution> myResolutionParameter;

  public ResolutionEffectProvider(EffectProviderHelper providerHelper, ConstantsManager constantsManager) {
    super(providerHelper, providerHelper.field("resolution"));
    // The parameter is registered under the key "resolution" and looks values up through the
    // constants manager.
    myResolutionParameter = addParameter(new ResolutionParameter(constantsManager, "resolution"));
  }

  @Override
  protected EffectProviderParameter<Resolution> getValueParameter() {
    return myResolutionParameter;
  }

  @Override
  protected Resolution getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getResolution();
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Resolution value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setIssueResolution(issue, value);
  }

  @Override
  protected boolean isEqualToOldValue(Resolution value, Resolution oldValue, ResolvedParameters rp) {
    // Resolutions match by id, so two Resolution objects with the same id count as equal.
    return myProviderHelper.valuesEqualByKey(value, oldValue, IssueConstant::getId);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Resolution value, @NotNull ResolvedParameters rp) {
    // A null resolution sends a null id, which leaves the issue without a resolution in the input
    // parameters.
    iip.setResolutionId(value == null ? null : value.getId());
  }
}
