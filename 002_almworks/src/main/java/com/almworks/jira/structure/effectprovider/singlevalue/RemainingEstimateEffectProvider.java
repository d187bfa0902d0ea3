/*
 * Handles the Remaining Estimate field on top of the shared duration provider. It supplies the
 * field key, how to read the estimate, how to write it as text and which stored effect to build.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemainingEstimateEffectProvider extends DurationEffectProvider {
  public RemainingEstimateEffectProvider(EffectProviderHelper providerHelper, FormatHelper formatHelper) {
    super(providerHelper, formatHelper, "remainingEstimate");
  }

  @Override
  protected Long getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    Long estimate = issue.getEstimate();
    // Converts the issue's remaining estimate from seconds to milliseconds, so 1800 becomes
    // 1800000; null or zero read as no estimate.
    return estimate == null || estimate == 0 ? null : estimate * 1000;
  }

  @Override
  protected void setValueToIssue(IssueInputParameters iip, String value) {
    // Receives the duration already formatted as text by the shared duration logic.
    iip.setRemainingEstimate(value);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Long value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setRemainingEstimate(issue, value);
  }
}
