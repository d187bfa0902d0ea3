/*
 * Turns a start/finish pair into an OverallocationPeriod for the given resource, recording the
 * capacity that the index reports at the period's start only.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.resources.OverallocationPeriod

internal class OverallocationFinderGetOverallocationInfoClosure4(
  private val resourceId: ItemIdentity,
  private val availabilityIndex: AvailabilityIndex
) : (Pair<Long, Long>) -> OverallocationPeriod {
  override fun invoke(startFinish: Pair<Long, Long>): OverallocationPeriod {
    val (start, finish) = startFinish
    return OverallocationPeriod(
      resourceId,
      availabilityIndex.getCapacityAt(start),
      start, finish
    )
  }
}
