/*
 * Builds an OverallocationPeriod for one resource from a start and finish pair, reading the
 * capacity at the start and the next capacity change from the availability index.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.resources.OverallocationPeriod

internal class OverallocationFinderGetOverallocationInfoClosure4(
    private val resourceId: ItemIdentity,
    private val availabilityIndex: AvailabilityIndex
) :
    (Pair<Long, Long>) -> OverallocationPeriod {
    override fun invoke(startFinish: Pair<Long, Long>): OverallocationPeriod {
        val (start, finish) = startFinish
        return OverallocationPeriod(
            resourceId,
            availabilityIndex.getCapacityAt(start),
            availabilityIndex.capacityTimeline.higherKey(start),
            start,
            finish
        )
    }
}
