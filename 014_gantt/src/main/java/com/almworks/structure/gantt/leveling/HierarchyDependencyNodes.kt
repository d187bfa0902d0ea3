/*
 * Collects the nodes a node links to in the forward direction across all four dependency kinds,
 * concatenated in order: start-to-start, start-to-finish, finish-to-finish, then finish-to-start.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Direction
import com.almworks.structure.gantt.graph.Node

object HierarchyDependencyNodes : (Node) -> Sequence<Node> {
  override fun invoke(node: Node): Sequence<Node> {
    val ss = node.getStartToStart(Direction.FORWARD).map { it.node }
    val sf = node.getStartToFinish(Direction.FORWARD).map { it.node }
    val ff = node.getFinishToFinish(Direction.FORWARD).map { it.node }
    val fs = node.getFinishToStart(Direction.FORWARD).map { it.node }

    // flatten keeps duplicates, so a node linked by two kinds appears once per kind.
    return sequenceOf(ss, sf, ff, fs).flatten()
  }
}
