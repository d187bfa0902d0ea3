/*
 * Adapts the shared visitor to a one-argument function that always passes true, so group members
 * are included in each expansion.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Node

class PriorityBasedLevelerCollectHierarchicallyChangedNodesClosure4(private val visitor: PriorityBasedLevelerCollectHierarchicallyChangedNodesClosure3) : (Node) -> Sequence<Node> {
  override fun invoke(it: Node): Sequence<Node> = visitor(it, true)
}
