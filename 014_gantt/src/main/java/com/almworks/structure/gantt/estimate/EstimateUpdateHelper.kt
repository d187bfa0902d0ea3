package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.services.Result
import java.time.Duration

/**
 * The checks a time-tracking estimate update passes before its fields are written.
 */
class EstimateUpdateHelper(private val i18n: I18n) {
    /**
     * Fails when time tracking is off for the slice, or when the estimate (a removed one counts as zero) is less than
     * the time spent while the remaining estimate is derived from it.
     */
    fun validateTimeTrackingUpdate(estimate: Duration?, timeSpent: Duration, settings: EstimationSettings): Result<Unit> {
        // Checked first, so a disabled slice reports this even when the estimate is also too
        // small.
        if (!settings.isTimeTrackingEnabled) {
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.estimate.failure.timetracking-disabled"))
        }
        // Applies only when the remaining estimate is not used directly. Example: estimate 2h with
        // 3h spent fails; 3h with 3h spent passes, as the comparison is strict.
        if (!settings.useTimeTrackingRemainingEstimate() && timeSpent > (estimate ?: Duration.ZERO)) {
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.estimate.failure.estimate-less-than-spent"))
        }
        return Result.success(Unit)
    }
}
