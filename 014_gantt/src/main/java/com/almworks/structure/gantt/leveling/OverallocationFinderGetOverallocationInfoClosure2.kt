/*
 * Splits one merged range into consecutive subranges at each capacity-timeline key strictly inside
 * it, then weighs each subrange, flagging the first and last as edges.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange
import java.util.NavigableMap

internal class OverallocationFinderGetOverallocationInfoClosure2(
  private val capacityTimeLine: NavigableMap<Long, *>,
  private val availabilityIndex: AvailabilityIndex
) : (Map.Entry<TimestampRange, Collection<WeighedIndex<AvailabilityIndex>>>) -> List<WeighedTimestampRange> {
  override fun invoke(mergedRange: Map.Entry<TimestampRange, Collection<WeighedIndex<AvailabilityIndex>>>): List<WeighedTimestampRange> {
    val range = mergedRange.key
    val indexes = mergedRange.value
    // Both bounds are exclusive, so a key equal to start or finish adds no zero-length subrange.
    val crossedRanges = capacityTimeLine.tailMap(range.start, false).headMap(range.finish)
    val points = mutableListOf<Long>().apply {
      this.add(range.start)
      this.addAll(crossedRanges.keys)
      this.add(range.finish)
    }
    // Example: range 10..40 with inner keys 20 and 30 gives points 10,20,30,40 and subranges
    // 10-20, 20-30, 30-40, of which indices 0 and 2 are edges; with no inner keys the single
    // subrange is index 0 and is an edge.
    return points.zipWithNext { a, b ->
      TimestampRange(a, b) to indexes
    }.mapIndexed { index, (range, rangeAvailability) ->
      val isEdge = index == 0 || index == points.size - 2
      WeighedTimestampRange(
        range.start, range.finish,
        OverallocationFinder.calculateWeight(range.start, rangeAvailability, availabilityIndex, isEdge)
      )
    }
  }
}
