package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.util.TypeUtils
import com.almworks.structure.gantt.services.Result
import java.time.Duration

/**
 * Time tracking estimate provider, based on issue attributes:
 * <ul>
 *     <li>ORIGINAL_ESTIMATE</li>
 *     <li>TIME_SPENT</li>
 *     <li>REMAINING_ESTIMATE</li>
 * </ul>
 *
 * Attribute values are given in milliseconds and are rounded down to whole seconds.
 *
 * In the case of [useTimeTrackingRemainingEstimate] val is true
 * the task time estimate is based on the remaining estimate + time spent.
 *
 * If remaining estimate is not set, no estimate is provided.
 * @see useTimeTrackingRemainingEstimate
 */
class TimeTrackingEstimateProvider<EstimateUpdateParameters> internal constructor(
    private val settings: EstimationSettings,
    private val updater: TimeTrackingEstimateUpdater<EstimateUpdateParameters>,
    override val defaultEstimate: Duration
) : EstimateProvider<EstimateUpdateParameters> {

    companion object {
        @JvmStatic
        val TIME_ORIGINAL_ESTIMATE_SPEC: AttributeSpec<Long> = SharedAttributeSpecs.ORIGINAL_ESTIMATE
        @JvmStatic
        val TIME_SPENT_SPEC: AttributeSpec<Long> = SharedAttributeSpecs.TIME_SPENT
        @JvmStatic
        val TIME_ESTIMATE_SPEC: AttributeSpec<Long> = SharedAttributeSpecs.REMAINING_ESTIMATE
    }

    override val descriptor: EstimateProviderDescriptor
        get() = EstimateProviderDescriptor(
            EstimateType.TIME_TRACKING,
            settings,
        )

    /**
     * Values arrive in milliseconds; integer division drops sub-second parts, so 1999 ms becomes 1
     * s.
     */
    override fun getEstimates(rowId: Long, valuesProvider: AttributeValuesProvider): Estimates {
        val remainingEstimate = valuesProvider[rowId, TIME_ESTIMATE_SPEC]?.let { it / 1000 }
        // A missing time spent counts as zero.
        val timeSpent = TypeUtils.nnl(valuesProvider[rowId, TIME_SPENT_SPEC]) / 1000

        if (settings.useTimeTrackingRemainingEstimate()) {

            if (remainingEstimate == null) {
                return Estimates.TimeTracking.NONE
            } else {
                val remaining = Duration.ofSeconds(remainingEstimate)
                // Example: 3600 s remaining and 1800 s spent give a progress estimate of 5400 s.
                val progressEstimate = remaining.plusSeconds(timeSpent)
                return Estimates.TimeTracking(remaining, progressEstimate)
            }
        } else {
            // Remaining plus spent is used only once time has been logged; otherwise the original
            // estimate wins and the remaining estimate is the fallback.
            val estimate = if (timeSpent > 0 && remainingEstimate != null) {
                // with time logged, the estimate is remaining estimate plus time spent
                remainingEstimate + timeSpent
            } else {
                val originalEstimate = valuesProvider[rowId, TIME_ORIGINAL_ESTIMATE_SPEC]?.let { it / 1000 }
                (originalEstimate ?: remainingEstimate) ?: return Estimates.TimeTracking.NONE
            }
            return Estimates.TimeTracking(Duration.ofSeconds(estimate))
        }
    }

    /**
     * The original estimate is read only when remaining-estimate mode is off, so it is requested
     * only then.
     */
    override fun getRequiredAttributesList(): List<AttributeSpec<*>> {
        return if (settings.useTimeTrackingRemainingEstimate()) {
            listOf(TIME_ESTIMATE_SPEC, TIME_SPENT_SPEC)
        } else {
            listOf(TIME_ESTIMATE_SPEC, TIME_SPENT_SPEC, TIME_ORIGINAL_ESTIMATE_SPEC)
        }
    }

    override val attributeSpec: AttributeSpec<*> get() = TIME_ESTIMATE_SPEC

    /**
     * The supplier is called once for each update, including removals.
     */
    override fun updateEstimate(estimate: Duration?, timeSpentSupplier: () -> Duration): Result<EstimateUpdateParameters> {
        return updater.update(estimate, timeSpentSupplier())
    }

    override fun removeEstimate(timeSpentSupplier: () -> Duration): Result<EstimateUpdateParameters> {
        return updateEstimate(null, timeSpentSupplier)
    }
}
