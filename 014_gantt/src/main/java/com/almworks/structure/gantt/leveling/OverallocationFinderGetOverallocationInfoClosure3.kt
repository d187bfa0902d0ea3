/*
 * Maps a weighed range to its overallocated stretch, running from the start the searcher returns
 * to the range's finish, or to null when the searcher returns none.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange

internal class OverallocationFinderGetOverallocationInfoClosure3(
  private val overallocationSearcher: (WeighedTimestampRange, AvailabilityIndex) -> Long?,
  private val availabilityIndex: AvailabilityIndex
) : (WeighedTimestampRange) -> Pair<Long, Long>? {
  override fun invoke(r: WeighedTimestampRange): Pair<Long, Long>? {
    val overallocationStart = overallocationSearcher(r, availabilityIndex)
    return if (overallocationStart != null) overallocationStart to r.finish else null
  }
}
