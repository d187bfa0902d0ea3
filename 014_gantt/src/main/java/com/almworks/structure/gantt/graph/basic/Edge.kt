/*
 * Models directed edges between BasicNode values as a sealed hierarchy. The Factory picks the
 * subclass from the EdgeType, and only DependencyEdge (FS, FF, SF, SS) is handed link type ids,
 * lag time and the default-lag flag. The other kinds are built from source and target alone.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.graph.basic.EdgeType.*

sealed class Edge {
	abstract val type: EdgeType
	abstract val source: BasicNode
	abstract val target: BasicNode
	open val linkTypeIds: Set<ItemIdentity>
		get() = emptySet()
	open val lagTime: Long
		get() = 0
	open val isDefaultLagTime: Boolean
		get() = false

	abstract fun reverse(): Edge

	// Group-start and aggregate edges count as not removable; every other type, EXTRA_GROUP_START
	// included, counts as removable.
	fun isRemovable(): Boolean = type != GROUP_START && type != AGGREGATE

	override fun toString(): String {
		return "%s:(%s)%s->%s:(%+d)".format(type, linkTypeIds, source, target, lagTime)
	}

	companion object Factory {
		fun of(type: EdgeType, source: BasicNode, target: BasicNode) = of(type, source, target, emptySet(), 0, false)

		fun of(
			type: EdgeType,
			source: BasicNode,
			target: BasicNode,
			linkTypeIds: Set<ItemIdentity>,
			lagTime: Long,
			isDefaultLagTime: Boolean
		): Edge {
			return when (type) {
				FS, FF, SF, SS -> DependencyEdge(type, source, target, linkTypeIds, lagTime, isDefaultLagTime)
				EXTRA_GROUP_START -> ExtraGroupEdge(source, target)
				AGGREGATE -> AggregateEdge(source, target)
				GROUP_START -> GroupEdge(source, target)
			}
		}
	}
}
