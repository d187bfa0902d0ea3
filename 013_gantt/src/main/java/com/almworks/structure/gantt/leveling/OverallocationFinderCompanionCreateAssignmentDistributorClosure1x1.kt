/*
 * Maps a resource identity to the work its availability index reports between a fixed start and
 * finish, packaged as a function object.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex

internal class OverallocationFinderCompanionCreateAssignmentDistributorClosure1x1(val maxCapacityAwareAvailabilityIndexMap: Map<ItemIdentity, AvailabilityIndex>,
                                    val start: Long, val finish: Long) :
    (ItemIdentity) -> Long {
    /**
     * getValue throws NoSuchElementException when the resource has no entry in the map.
     */
    override fun invoke(resourceId: ItemIdentity): Long =
        maxCapacityAwareAvailabilityIndexMap.getValue(resourceId).getWork(start, finish)
}
