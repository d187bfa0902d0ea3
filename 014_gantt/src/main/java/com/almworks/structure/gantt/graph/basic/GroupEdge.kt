/*
 * Edge of type GROUP_START; reverse() returns itself, keeping source and target as given.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.graph.basic.EdgeType.GROUP_START

data class GroupEdge(override val source: BasicNode, override val target: BasicNode) : Edge() {
	override val type: EdgeType
		get() = GROUP_START

	override fun reverse(): Edge {
		return this
	}
}
