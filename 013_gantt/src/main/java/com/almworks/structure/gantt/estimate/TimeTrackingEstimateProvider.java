/*
 * Estimates task duration from Jira's built-in time tracking attributes and prepares issue updates
 * that write a new estimate back. getEstimate combines time spent, remaining estimate and original
 * estimate for a row. updateEstimate checks the settings and the time already spent. Both follow
 * one rule: once any time is spent, the estimate is spent plus remaining; otherwise it is the
 * original estimate. Accordingly, updateEstimate sets the remaining estimate when time has been
 * logged and the original estimate when it has not.
 */
package com.almworks.structure.gantt.estimate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.services.GanttDurationHelper;
import com.almworks.structure.gantt.services.Result;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeTrackingEstimateProvider implements EstimateProvider<IssueInputParameters> {
  public static final AttributeSpec<Long> TIME_ORIGINAL_ESTIMATE_SPEC = CoreAttributeSpecs.ORIGINAL_ESTIMATE;
  public static final AttributeSpec<Long> TIME_SPENT_SPEC = CoreAttributeSpecs.TIME_SPENT;
  public static final AttributeSpec<Long> TIME_ESTIMATE_SPEC = CoreAttributeSpecs.REMAINING_ESTIMATE;

  private final GanttDurationHelper myDurationHelper;
  private final IssueService myIssueService;
  private final EstimationSettings mySettings;

  public TimeTrackingEstimateProvider(@NotNull GanttDurationHelper durationHelper,
      @NotNull IssueService issueService,
      @NotNull EstimationSettings settings)
  {
    myDurationHelper = durationHelper;
    myIssueService = issueService;
    mySettings = settings;
  }

  @NotNull
  public EstimateProviderDescriptor getDescriptor() {
    return new EstimateProviderDescriptor(EstimateType.TIME_TRACKING, mySettings);
  }

  @NotNull
  @Override
  public Duration getEstimate(long rowId, @NotNull AttributeValuesProvider valuesProvider) {
    // Missing values become 0 through nnl, and each value is divided by 1000 before being used as
    // seconds, dropping any fraction.
    long spent = StructureUtil.nnl(valuesProvider.get(rowId, TIME_SPENT_SPEC)) / 1000;
    long estimate = StructureUtil.nnl(valuesProvider.get(rowId, TIME_ESTIMATE_SPEC)) / 1000;
    long originalEstimate = StructureUtil.nnl(valuesProvider.get(rowId, TIME_ORIGINAL_ESTIMATE_SPEC)) / 1000;

    // once time is logged, the estimate is spent plus remaining; otherwise the original estimate
    final long rowEstimate;
    if (spent > 0) {
      // E.g. 3600 spent and 7200 remaining give 10800 seconds, whatever the original estimate is.
      rowEstimate = estimate + spent;
    } else {
      rowEstimate = originalEstimate;
    }
    return Duration.ofSeconds(rowEstimate);
  }

  @NotNull
  @Override
  public java.util.List<AttributeSpec<?>> getRequiredAttributesList() {
    return Lists.newArrayList(TIME_ESTIMATE_SPEC, TIME_SPENT_SPEC, TIME_ORIGINAL_ESTIMATE_SPEC);
  }

  @Override
  @NotNull
  public Result<IssueInputParameters> updateEstimate(
      @NotNull Duration estimate, @NotNull Duration timeSpent)
  {
    // Checked first, so when time tracking is off nothing else is validated.
    if (!mySettings.isTimeTrackingEnabled()) {
      return Result.fail(Result.ErrorType.UPDATE_FAILURE,
          StructureUtil.getTextInCurrentUserLocale("s.gantt.update.estimate.failure.timetracking-disabled"));
    }
    long estimated = estimate.getSeconds();
    long spent = timeSpent.getSeconds();
    // A new estimate below the time already spent would leave a negative remaining estimate, so it
    // fails; equal values pass and give a remaining of 0.
    if (spent > estimated) {
      return Result.fail(Result.ErrorType.UPDATE_FAILURE,
          StructureUtil.getTextInCurrentUserLocale("s.gantt.update.estimate.failure.estimate-less-than-spent"));
    }
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    iip.setSkipScreenCheck(true);
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);
    if (spent > 0) {
      // Mirrors getEstimate: the new total minus spent becomes the remaining estimate, e.g. 10800
      // with 3600 spent sets 7200 seconds; the original estimate is left as it was.
      long remainingEstimate = estimated - spent;
      iip.setRemainingEstimate(
          remainingEstimate != 0 ? myDurationHelper.formatSeconds(remainingEstimate) : "0");
    }
    else {
      String duration = myDurationHelper.formatSeconds(estimated);
      // Legacy mode sets only the original estimate; otherwise the original and remaining
      // estimates get the same value.
      if (mySettings.isLegacyMode()) {
        iip.setOriginalEstimate(duration);
      } else {
        iip.setOriginalAndRemainingEstimate(duration, duration);
      }
    }
    return Result.success(iip);
  }

  @NotNull
  @Override
  public Result<IssueInputParameters> removeEstimate(@NotNull Duration timeSpent) {
    // Passes zero as the estimate, so with any time logged the spent-exceeds-estimate check fails;
    // with none, the original estimate becomes the formatted zero.
    return updateEstimate(Duration.ZERO, timeSpent);
  }

  @Override
  @NotNull
  public Duration getDefaultEstimate() {
    // Read from the settings on every call rather than stored in a field.
    return mySettings.readTimeTrackingDefaultEstimate();
  }

  @Override
  @Nullable
  public Double getStoryPoints(long rowId, @NotNull AttributeValuesProvider valuesProvider) {
    return null;
  }

  @NotNull
  @Override
  public AttributeSpec<?> getAttributeSpec() {
    // The remaining-estimate spec is reported as this provider's attribute, although getEstimate
    // reads all three specs.
    return TIME_ESTIMATE_SPEC;
  }

}
