/*
 * Turns each resource's integer load into a float share. In fixed-duration mode, the load is
 * scaled by the estimate's hours over the resource's available work hours. Otherwise the load is
 * returned unchanged.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Duration

class EvenAssignmentDistributor(
    private val availableWorkProvider: (resource: ItemIdentity) -> Long,
    private val isFixedDuration: Boolean
) : AssignmentDistributor {
    override fun distributeAssignment(assignment: Map<ItemIdentity, Int>, estimate: Duration): Map<ItemIdentity, Float> {
        return if (isFixedDuration) estimate.let { duration ->
            assignment.mapValues { (resource, load) ->
                val availableWork = availableWorkProvider(resource)
                // A non-positive available work gives 0 instead of dividing by zero. Example: load
                // 1, estimate 28800 s (8 h) and available 14400000 ms (4 h) give 2.0.
                if (availableWork > 0) {
                    // effort in hours (from seconds) divided by available work in hours (from milliseconds)
                    (load * (duration.seconds.toFloat() / (3600f) / (availableWork.toFloat() / (3600 * 1000f))))
                }
                else 0f
            }
        }
        else {
            // Without fixed duration the load passes through as is, so 2 becomes 2.0.
            assignment.mapValues { it.value.toFloat() }
        }
    }
}
