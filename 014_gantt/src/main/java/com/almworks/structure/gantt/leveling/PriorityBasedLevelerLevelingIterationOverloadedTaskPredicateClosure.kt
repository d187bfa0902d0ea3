/*
 * Decides whether a single task overloads the resource for the whole overallocation period by
 * comparing its required units with the period's units; near-zero capacity means any assignment
 * overloads.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.resources.OverallocationPeriod

internal class PriorityBasedLevelerLevelingIterationOverloadedTaskPredicateClosure(
    private val overallocation: OverallocationPeriod
) : (LeveledTask) -> Boolean {
    override fun invoke(task: LeveledTask): Boolean {

        // Requires the assignment details set at the start of leveling.
        val (_, percentsProvider, availabilityIndex) = task.nodeAssigmentDetails!!
        val capacityAtTheTime = availabilityIndex.getCapacityAt(overallocation.start)

        // Practically no capacity at this moment: any assignment overloads the resource
        if (capacityAtTheTime < 0.01f) return true

        // Example: a percentage of 60 at capacity 1.0 gives 60, which is above 0.5 units × 100 =
        // 50, so the task is overloaded.
        val requiredUnits = percentsProvider(overallocation.start, overallocation.finish, task.finish) * capacityAtTheTime

        return requiredUnits > overallocation.units * 100
    }
}
