/*
 * Turns one assignment's details into a weighed task range paired with its availability index, or
 * into null when its task is unknown or falls outside the overallocation window; shaped as a step
 * applied to each assignment in a fold.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange
import com.almworks.structure.gantt.storage.id.GanttId
import org.apache.commons.lang3.tuple.Pair

/**
 * Looks up the task of a NodeAssigmentDetails and, if the task overlaps the overallocation window,
 * returns its WeighedTimestampRange together with the resource AvailabilityIndex.
 */
internal class OverallocationFinderFindOverallocationPeriodInlinedFoldLambda1(
    private val earliestOverallocationStart: Long,
    private val foundOverallocationStart: Long,
    private val finder: OverallocationFinder,
    private val lastTimestampByResource: Map<ItemIdentity, Long>,
    private val tasksByIdentity: Map<GanttId, LeveledTask>,
    private val overallocationSearcher: (WeighedTimestampRange, AvailabilityIndex) -> Long?
) : (NodeAssigmentDetails) -> Pair<WeighedTimestampRange, AvailabilityIndex>? {
    override fun invoke(details: NodeAssigmentDetails): Pair<WeighedTimestampRange, AvailabilityIndex>? {
        // Destructuring takes the components in order: task identity, percents provider, then
        // availability index.
        val (identity, percentsProvider, availabilityIndex) = details
        val task = tasksByIdentity[identity]
        return if (task != null) {
            // Overlap test: finish must be strictly after earliestOverallocationStart and start at
            // or before foundOverallocationStart; with window 10..20, task 5..10 is dropped while
            // task 5..11 and task 20..30 are kept.
            if (task.finish > earliestOverallocationStart && task.start <= foundOverallocationStart) {
                val weighedTimestampRange =
                    WeighedTimestampRange(task.start, task.finish, percentsProvider(task.start, task.finish, task.finish))
                val pair = Pair.of(weighedTimestampRange, availabilityIndex)
                pair
            } else {
                null
            }
        } else {
            // A task identity missing from tasksByIdentity gives null just like a task outside the
            // window.
            null
        }
    }
}
