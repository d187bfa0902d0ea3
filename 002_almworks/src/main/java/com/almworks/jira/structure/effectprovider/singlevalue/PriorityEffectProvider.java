/*
 * Lets an effect set an issue's system Priority field. The priority parameter resolves a Priority
 * through the constants manager, and the current priority comes straight from the issue. A change
 * is written into issue input as a priority id or packed into a stored effect.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.PriorityParameter;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.priority.Priority;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PriorityEffectProvider extends SingleValueEffectProvider<Priority> {
  private final EffectProviderParameter<Priority> myPriorityParameter;

  public PriorityEffectProvider(EffectProviderHelper providerHelper, ConstantsManager constantsManager) {
    super(providerHelper, providerHelper.field("priority"));
    // The parameter is registered under the key "priority" in the constructor body, after the
    // superclass constructor has run.
    myPriorityParameter = addParameter(new PriorityParameter(constantsManager, "priority"));
  }

  @Override
  protected EffectProviderParameter<Priority> getValueParameter() {
    return myPriorityParameter;
  }

  @Override
  protected Priority getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getPriority();
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Priority value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setIssuePriority(issue, value);
  }

  @Override
  protected boolean isEqualToOldValue(Priority value, Priority oldValue, ResolvedParameters rp) {
    // Priorities match by id, so two distinct Priority objects with the same id count as equal.
    return myProviderHelper.valuesEqualByKey(value, oldValue, IssueConstant::getId);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Priority value, @NotNull ResolvedParameters rp) {
    // A null priority sends a null id to the input parameters.
    iip.setPriorityId(value == null ? null : value.getId());
  }
}
