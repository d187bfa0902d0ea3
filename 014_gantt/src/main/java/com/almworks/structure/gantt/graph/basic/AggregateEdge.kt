/*
 * An aggregate edge between two basic nodes; reversing it returns the same edge.
 */
package com.almworks.structure.gantt.graph.basic

data class AggregateEdge(override val source: BasicNode, override val target: BasicNode) : Edge() {
  override val type = EdgeType.AGGREGATE
  override fun reverse(): Edge = this
}
