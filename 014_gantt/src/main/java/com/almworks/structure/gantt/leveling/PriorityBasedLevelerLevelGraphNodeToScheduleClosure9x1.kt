/*
 * Looks up a node's schedule in the captured map, returning null for any node the map lacks.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.scheduling.GanttSchedule

internal class PriorityBasedLevelerLevelGraphNodeToScheduleClosure9x1(private val map: Map<Node, GanttSchedule>) : (Node) -> GanttSchedule? {
  override fun invoke(node: Node): GanttSchedule? = map[node]
}
