/*
 * Reports whether a row's bar has fixed duration; getValue throws when the row id has no bar.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.GanttBar

internal class PriorityBasedLevelerLevelGraphOverallocationFinderClosure(private val rowIdToBar: Map<Long, GanttBar>) : (Long) -> Boolean {

  override fun invoke(rowId: Long): Boolean {
    val bar = rowIdToBar.getValue(rowId)
    return bar.isFixedDuration()
  }
}
