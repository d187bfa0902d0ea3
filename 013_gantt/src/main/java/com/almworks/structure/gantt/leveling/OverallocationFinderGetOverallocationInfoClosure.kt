/*
 * Predicate over merged range entries that is true when a range begins strictly before the
 * captured earliest start, so a range starting exactly at it gives false.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedIndex

internal class OverallocationFinderGetOverallocationInfoClosure(private val earliestStart: Long) :
    (Map.Entry<TimestampRange, Collection<WeighedIndex<AvailabilityIndex>>>) -> Boolean {
    override fun invoke(it: Map.Entry<TimestampRange, Collection<WeighedIndex<AvailabilityIndex>>>): Boolean =
        it.key.start < earliestStart
}
