/*
 * Turns a Gantt bar into the pair of its graph node and a schedule built from that same bar.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.services.GanttChartData

class PriorityBasedLevelerGetOriginalScheduleClosure2(private val chartData: GanttChartData<*>) : (GanttBar) -> Pair<Node, GanttSchedule> {
  override fun invoke(bar: GanttBar): Pair<Node, GanttSchedule> {
    // The bar's rowId must be present in the graph; a missing row makes !! throw instead of
    // yielding a pair.
    val node = chartData.ganttGraph[bar.rowId]!!
    return Pair(node, GanttSchedule.of(bar))
  }
}
