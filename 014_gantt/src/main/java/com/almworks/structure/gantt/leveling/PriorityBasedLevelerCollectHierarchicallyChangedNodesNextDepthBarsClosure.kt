/*
 * Adapts the shared visitor to a one-argument function that passes false, so group members are
 * left out, though the node is still marked visited.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Node

class PriorityBasedLevelerCollectHierarchicallyChangedNodesNextDepthBarsClosure(private val visitor: PriorityBasedLevelerCollectHierarchicallyChangedNodesClosure3) : (Node) -> Sequence<Node> {
  override fun invoke(it: Node): Sequence<Node> = visitor.invoke(it, false)
}
