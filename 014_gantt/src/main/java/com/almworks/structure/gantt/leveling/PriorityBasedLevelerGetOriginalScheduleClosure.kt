/*
 * Looks up a node's slack info in the captured map, returning null for any node the map lacks.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.services.SlackCalculator

class PriorityBasedLevelerGetOriginalScheduleClosure(private val map: Map<Node, SlackCalculator.SlackInfo>) : (Node) -> SlackCalculator.SlackInfo? {
  override fun invoke(node: Node): SlackCalculator.SlackInfo? = map[node]
}
