/*
 * When duration is fixed, each resource's percentage is scaled by estimated effort over that
 * resource's available work, both in hours. Otherwise the percentages pass through unchanged as
 * floats.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Duration

/**
 * Distributes assignment percentage to all resources
 */
class EvenAssignmentDistributor(private val availableWorkProvider: (ItemIdentity) -> Long, private val isFixedDuration: Boolean) : AssignmentDistributor {
    override fun distributeAssignment(assignment: Map<ItemIdentity, Int>, estimate: Duration): Map<ItemIdentity, Float> {
        val dur = if (isFixedDuration) {
            estimate
        } else {
            null
        }
        return if (dur != null) {
            assignment.mapValues {
                val available = availableWorkProvider(it.key)
                // No available work gives 0 instead of dividing by zero.
                if (available <= 0) {
                    0f
                } else {
                    // Dividing seconds by 3,600,000 and multiplying by 1000 gives hours, and
                    // available is treated as milliseconds. For example, an 8h estimate, 4h
                    // available and 50% give 50 * (8 / 4) = 100.
                    val work: Float = dur.seconds.toFloat() / 3600000L * 1000 // effort in hours
                    val totalAvailable: Float = available.toFloat() / (3600 * 1000)
                    it.value * (work / totalAvailable)
                }
            }
        } else {
            assignment.mapValues { it.value.toFloat() }
        }

    }
}
