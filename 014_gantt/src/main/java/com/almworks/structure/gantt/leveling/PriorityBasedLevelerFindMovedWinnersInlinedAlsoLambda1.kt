/*
 * Builds, only on demand, a log message saying a winning task's start changed, showing the old and
 * newly scheduled starts as UTC instants plus gantt and structure ids.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.scheduling.TimeAxis
import java.time.Instant

class PriorityBasedLevelerFindMovedWinnersInlinedAlsoLambda1(private val task: LeveledTask, private val schedule: GanttSchedule?, private val leveler: PriorityBasedLeveler) : () -> String {
  override fun invoke(): String {
    // schedule must be non-null by the time this runs, or !! throws; the new start is read on the
    // STRAIGHT axis.
    return "Winner ${task.rowId} has moved from ${Instant.ofEpochMilli(task.start)} to ${Instant.ofEpochMilli(schedule!!.getStart(TimeAxis.STRAIGHT))} " +
        "after scheduling [ganttId=${leveler.gantt.id}, structureId=${leveler.gantt.structureId}]!"
  }
}
