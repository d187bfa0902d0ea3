/*
 * Handles the Original Estimate field on top of the shared duration provider. It supplies the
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

public class OriginalEstimateEffectProvider extends DurationEffectProvider {
  public OriginalEstimateEffectProvider(EffectProviderHelper providerHelper, FormatHelper formatHelper) {
    super(providerHelper, formatHelper, "originalEstimate");
  }

  @Override
  protected Long getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    Long estimate = issue.getOriginalEstimate();
    // Jira keeps estimates in seconds and this returns milliseconds, so 3600 becomes 3600000; both
    // null and zero read as no estimate.
    return estimate == null || estimate == 0 ? null : estimate * 1000L;
  }

  @Override
  protected void setValueToIssue(IssueInputParameters iip, String value) {
    iip.setOriginalEstimate(value);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Long value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setOriginalEstimate(issue, value);
  }
}
