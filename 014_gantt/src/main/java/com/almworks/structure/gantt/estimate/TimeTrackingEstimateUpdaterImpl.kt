/*
 * Turns a requested estimate and the time already spent into update parameters for the original
 * and remaining estimate fields. The request is first validated by EstimateUpdateHelper. The
 * durations are then cut to whole seconds and formatted by formatEstimate. The formatted value
 * goes to one of three setter functions, chosen by the settings and by whether any time was spent.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.util.castFailure
import java.time.Duration

internal class TimeTrackingEstimateUpdaterImpl<EstimateUpdateParameters, T> (

    private val formatEstimate: (Long?) -> T,
    private val setOriginalEstimate: (T) -> EstimateUpdateParameters,
    private val setRemainingEstimate: (T) -> EstimateUpdateParameters,
    private val setOriginalAndRemainingEstimate: (T) -> EstimateUpdateParameters,
    private val settings: EstimationSettings,
    i18n: I18n
) : TimeTrackingEstimateUpdater<EstimateUpdateParameters>
{

    private val validator = EstimateUpdateHelper(i18n)

    override fun update(estimate: Duration?, timeSpent: Duration): Result<EstimateUpdateParameters> {
        // A failed validation returns at once as a failure, so no value is formatted and no setter
        // runs.
        val res = validator.validateTimeTrackingUpdate(estimate, timeSpent, settings)
        if (!res.isValid) {
            return res.castFailure()
        }

        val useRemainingEstimate = settings.useTimeTrackingRemainingEstimate()
        // A null estimate counts as 0 seconds for the subtraction below; Duration.seconds drops
        // any fraction of a second.
        val estimated = estimate?.seconds ?: 0L
        val spent = timeSpent.seconds

        val value = if (useRemainingEstimate) {
            // we simply set remaining estimate to the remaining estimate value
            if (estimate == null) {
                // A null request passes a formatted null to the combined setter, or only to the
                // original-estimate setter in legacy mode.
                setOriginalAndRemainingEstimateRespectLegacyMode(formatEstimate(null))
            } else {
                setRemainingEstimate(formatEstimate(estimated))
            }
        } else if (spent > 0) {
            // the time spent is subtracted from the estimate to get the remaining estimate
            val remainingEstimate = estimated - spent
            // Example: an estimate of 36000 s with 14400 s spent yields 21600 s; only the
            // remaining-estimate setter is called.
            setRemainingEstimate(formatEstimate(remainingEstimate))
        } else {
            // no time spent: remaining estimate is kept equal to original estimate
            val duration = formatEstimate(estimate?.seconds)
            // Unlike the subtraction branch, a null estimate stays null here instead of becoming
            // 0.
            setOriginalAndRemainingEstimateRespectLegacyMode(duration)
        }
        return Result.success(value)
    }

    /**
     * Legacy mode writes only the original estimate; otherwise one call sets both original and
     * remaining.
     */
    private fun setOriginalAndRemainingEstimateRespectLegacyMode(formattedEstimate: T): EstimateUpdateParameters {
        return if (settings.legacyMode) {
            setOriginalEstimate(formattedEstimate)
        } else {
            setOriginalAndRemainingEstimate(formattedEstimate)
        }
    }
}
