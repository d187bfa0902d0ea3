/*
 * A typed dependency edge between basic nodes, carrying link type ids and lag.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.jira.structure.api.item.ItemIdentity

data class DependencyEdge(
  override val type: EdgeType,
  override val source: BasicNode,
  override val target: BasicNode,
  override val linkTypeIds: Set<ItemIdentity>,
  override val lagTime: Long,
  override val isDefaultLagTime: Boolean) : Edge() {
  /**
   * Creates an edge with no link types and a zero lag that is not the default.
   */
  constructor(type: EdgeType, source: BasicNode, target: BasicNode) : this(type, source, target, emptySet(), 0L, false)
  /**
   * Swaps the two ends and uses each end's companion node, keeping the type and lag.
   */
  override fun reverse() = DependencyEdge(type, target.companion(), source.companion(), linkTypeIds, lagTime, isDefaultLagTime)
}
