/*
 * Builds a message stating that the given tasks can be neither moved nor left in place, leaving
 * the overallocation unresolved; its start, in epoch millis, is printed as an ISO-8601 instant.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.resources.OverallocationPeriod
import java.time.Instant

internal class PriorityBasedLevelerLevelingIterationClosure6(
  private val blockingConflict: Set<LeveledTask>,
  private val overallocation: OverallocationPeriod
) : () -> String {

  override fun invoke(): String {
    return "Tasks ${blockingConflict.printRowIds()} cannot be neither moved nor left intact. Leaving overallocation at " +
        "${Instant.ofEpochMilli(overallocation.start)} unresolved"
  }
}
