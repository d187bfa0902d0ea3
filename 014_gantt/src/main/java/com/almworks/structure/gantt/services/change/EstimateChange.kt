package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.estimate.EstimateProviderDescriptor
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi
import java.time.Duration
import java.util.Optional

/**
 * Represents a change to the explicitly specified estimate.
 *
 *
 * It's possible that this change, even though it removes the current explicit estimate,
 * won't make provider's estimate null, but the default estimate will be used instead.
 * However, for calculating the inverse change it doesn't matter.
 */
@PublicApi
class EstimateChange(
    val rowId: Long,
    val newEstimate: Duration?,
    val oldEstimate: Duration?,
) : GanttChange {
    /**
     * This starts as null and is not set in this class; inverse() does not copy it.
     */
    var savedEstimates: Map<EstimateProviderDescriptor, Optional<Duration>>? = null

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitEstimateChange(this)

    override fun inverse(): EstimateChange {
        return EstimateChange(rowId, oldEstimate, newEstimate)
    }

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.scheduling.estimate-changed", rowDesc)
    }

    override fun toString(): String {
        return "EstimateChange{" +
                "newEstimate=" + newEstimate +
                ", oldEstimate=" + oldEstimate +
                '}'
    }

    companion object {
        @JvmStatic
        fun of(rowId: Long, newState: RestScheduledState, oldState: RestScheduledState): EstimateChange {
            // A negative or missing estimate becomes null, which removes the explicit estimate.
            val newEstimate =
                newState.estimate?.takeIf { it >= 0 }
                    ?.let(Duration::ofMillis)
            // When a new estimate is set and the old state used the default estimate, oldEstimate
            // is null. The inverse then removes the explicit estimate and the default comes back,
            // instead of pinning the default as an explicit value. A null defaultEstimateUsed
            // counts as default used.
            val oldEstimate =
                if (newEstimate == null || oldState.defaultEstimateUsed == false)
                    oldState.estimate?.let(Duration::ofMillis)
                else null
            return EstimateChange(rowId, newEstimate, oldEstimate)
        }
    }
}
