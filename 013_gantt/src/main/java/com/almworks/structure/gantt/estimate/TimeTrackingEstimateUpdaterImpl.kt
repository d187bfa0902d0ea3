/*
 * Builds Jira issue input parameters that write a validated time-tracking estimate. A failed
 * validation result is returned unchanged. Otherwise the parameters skip the screen check and keep
 * existing values for fields left unset, and the settings decide whether only the remaining
 * estimate is set or the original estimate is set too.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.IssueInputParameters
import java.time.Duration

class TimeTrackingEstimateUpdaterImpl(
  private val settings: EstimationSettings,
  private val issueService: IssueService,
  private val durationHelper: GanttDurationHelper,
  val i18n: I18n,
) : TimeTrackingEstimateUpdater<IssueInputParameters> {
  private val validator = EstimateUpdateHelper(i18n)

  override fun update(estimate: Duration?, timeSpent: Duration): Result<IssueInputParameters> {
    val res = validator.validateTimeTrackingUpdate(estimate, timeSpent, settings)
    if (!res.isValid()) return res as Result<IssueInputParameters>

    val useRemainingEstimate = settings.useTimeTrackingRemainingEstimate()
    val iip = issueService.newIssueInputParameters().also {
      it.setSkipScreenCheck(true)
      it.setRetainExistingValuesWhenParameterNotProvided(true, true)
    }
    // A null estimate counts as zero seconds here.
    val estimated = estimate?.seconds ?: 0L
    val spent = timeSpent.seconds
    if (useRemainingEstimate) {
      // whether adjust or new
      if (estimate == null) setOriginalAndRemainingEstimate(iip, estimate) else iip.setRemainingEstimate(
        formatEstimate(estimated)
      )
    } else {
      if (spent > 0) {
        // adjust
        val remainingEstimate = estimated - spent
        iip.setRemainingEstimate(formatEstimate(remainingEstimate))
      } else {
        // new
        setOriginalAndRemainingEstimate(iip, estimate)
      }
    }

    return Result.success(iip)
  }

  private fun setOriginalAndRemainingEstimate(iip: IssueInputParameters, estimate: Duration?) {
    val duration = formatEstimate(estimate?.seconds)
    // Legacy mode writes only the original estimate, while otherwise both fields get the same
    // value.
    if (settings.isLegacyMode) {
      iip.setOriginalEstimate(duration)
    } else {
      iip.setOriginalAndRemainingEstimate(duration, duration)
    }
  }

  private fun formatEstimate(remainingEstimate: Long?) =
    if (remainingEstimate == null || remainingEstimate != 0L) durationHelper.formatSeconds(remainingEstimate) else "0"
}
