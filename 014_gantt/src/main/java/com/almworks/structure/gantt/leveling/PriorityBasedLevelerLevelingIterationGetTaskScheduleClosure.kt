/*
 * Resolves a leveled task to its graph node by row id and returns the scheduled graph's valid
 * schedule for it; !! throws when the row has no node.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.ScheduledGraph
import com.almworks.structure.gantt.graph.GanttGraph
import com.almworks.structure.gantt.scheduling.GanttSchedule

internal class PriorityBasedLevelerLevelingIterationGetTaskScheduleClosure(private val scheduledGraph: ScheduledGraph, private val graph: GanttGraph) : (LeveledTask) -> GanttSchedule? {
  override fun invoke(task: LeveledTask): GanttSchedule? {
    val node = graph[task.rowId]!!
    return scheduledGraph.getValidSchedule(node)
  }
}
