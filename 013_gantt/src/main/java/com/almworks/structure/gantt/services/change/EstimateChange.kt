/*
 * Records a change to a row's estimate, taken from REST scheduled states in milliseconds. Inverse
 * swaps the two estimates, and the description names only the row.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.estimate.EstimateProvider
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper
import java.time.Duration

class EstimateChange(
    val rowId: Long,
    val newEstimate: Duration?,
    val oldEstimate: Duration?) : GanttChange {

    var savedEstimates: Map<EstimateProvider, Duration>? = null

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? = visitor.visitEstimateChange(this)
    override fun inverse() = EstimateChange( rowId, oldEstimate, newEstimate)
    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18nHelper.getText("s.gantt.change.scheduling.estimate-changed", rowDesc)
    }

    /**
     * Like DurationChange, this text leaves out the row id and savedEstimates.
     */
    override fun toString(): String {
        return "EstimateChange{" +
                "newEstimate=" + newEstimate +
                ", oldEstimate=" + oldEstimate +
                '}'
    }

    companion object {
        @JvmStatic
        fun of(rowId: Long, newState: RestScheduledState, oldState: RestScheduledState): EstimateChange {
            // As with durations, null, zero or negative millisecond values become null, and
            // 7200000 becomes two hours.
            val newEstimate = newState.estimate?.takeIf { it > 0L }?.let { Duration.ofMillis(it) }
            // The defaultEstimateUsed check runs on each side on its own, and a null flag counts
            // as false. So 7200000 with the flag true is stored as null, while the same value with
            // a null flag is stored as two hours.
            val oldEstimate = oldState.estimate?.takeIf { it > 0L }?.let { Duration.ofMillis(it) }
            // Estimates that came from the default value are not recorded
            return EstimateChange(
                    rowId,
                    if (newState.defaultEstimateUsed == true) null else newEstimate,
                    if (oldState.defaultEstimateUsed == true) null else oldEstimate)
        }
    }
}
