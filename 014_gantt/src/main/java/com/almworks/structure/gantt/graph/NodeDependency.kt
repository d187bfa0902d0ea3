/*
 * Describes a dependency on a graph node: its bar dependency type, link type ids and lag, plus
 * whether that lag is the default.
 */
package com.almworks.structure.gantt.graph

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.graph.basic.Edge

data class NodeDependency(val node: Node, val type: BarDependency.Type, val linkTypeIds: Set<ItemIdentity>,
                          val lagTime: Long, val isDefaultLagTime: Boolean) {
  /**
   * Copies every field except the node.
   */
  fun changeNode(newNode: Node) = NodeDependency(newNode, type, linkTypeIds, lagTime, isDefaultLagTime)
  companion object {
    @JvmStatic
    fun of(node: Node, edge: Edge): NodeDependency =
      NodeDependency(node, BarDependency.Type.of(edge.type), edge.linkTypeIds, edge.lagTime, edge.isDefaultLagTime)
  }
}
