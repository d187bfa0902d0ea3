/*
 * Base for providers that edit one time-tracking duration, held as a Long, under the
 * "timetracking" field. Subclasses give the parameter key and put the formatted string into the
 * issue input through setValueToIssue. Equality first checks the raw values. If they differ, it
 * compares them as formatted for the current user. Writing uses the plain formatDuration output,
 * and null becomes an empty string.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.DurationParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.jira.issue.IssueInputParameters;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DurationEffectProvider extends SingleValueEffectProvider<Long> {
  /**
   * Protected so subclasses can reach the DurationParameter built from their valueKey.
   */
  protected final EffectProviderParameter<Long> myValueParameter;
  private final FormatHelper myFormatHelper;

  public DurationEffectProvider(EffectProviderHelper providerHelper, FormatHelper formatHelper, String valueKey) {
    super(providerHelper, providerHelper.field("timetracking"));
    myValueParameter = addParameter(new DurationParameter(formatHelper, valueKey));
    myFormatHelper = formatHelper;
  }

  @Override
  protected EffectProviderParameter<Long> getValueParameter() {
    return myValueParameter;
  }

  /**
   * Receives formatDuration output, or "" when the value is null.
   */
  protected abstract void setValueToIssue(IssueInputParameters iip, String value);

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Long value, @NotNull ResolvedParameters rp) {
    setValueToIssue(iip, format(value));
  }

  @Override
  protected boolean isEqualToOldValue(Long value, Long oldValue, ResolvedParameters rp) {
    // Identical values, including two nulls, short-circuit. Otherwise, two different Long values
    // whose user-formatted text matches still count as equal.
    return Objects.equals(value, oldValue) ||
      myProviderHelper.valuesEqualByKey(value, oldValue, this::formatWithUserLocale);
  }

  private String formatWithUserLocale(Long value) {
    // Formatted for the current user, used only in comparison; null becomes "" so it compares as
    // empty text.
    return value == null ? "" : myFormatHelper.formatDurationForCurrentUser(value);
  }

  private String format(Long value) {
    // Plain formatting used for writing to the issue; null becomes "" rather than null.
    return value == null ? "" : myFormatHelper.formatDuration(value);
  }
}
