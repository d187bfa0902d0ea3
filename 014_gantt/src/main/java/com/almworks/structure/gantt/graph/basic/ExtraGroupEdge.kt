/*
 * Edge of type EXTRA_GROUP_START whose reverse() returns the same instance, so source and target
 * stay unswapped.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.graph.basic.EdgeType.EXTRA_GROUP_START

data class ExtraGroupEdge(override val source: BasicNode, override val target: BasicNode) : Edge() {
	override val type: EdgeType
		get() = EXTRA_GROUP_START

	override fun reverse(): Edge {
		return this
	}
}
