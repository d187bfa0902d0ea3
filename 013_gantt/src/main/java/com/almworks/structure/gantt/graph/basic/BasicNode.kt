package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.storage.id.GanttId
import java.util.stream.Stream

/**
 * A row of the basic graph: the row and the item (gantt id) it shows. Edges join nodes by
 * object identity.
 *
 * A plain node is its own member anchor (where group-start edges from its groups arrive), its own
 * aggregate (where it reports to its groups), and its own end for dependencies; a group node
 * stands for several inner nodes and overrides these.
 */
open class BasicNode(val rowId: Long, val identity: GanttId) {
    /**
     * Plain rows are never groups; only group rows and their start and finish nodes say true.
     */
    open val isGroup: Boolean
        get() = false

    open fun memberAnchor(): BasicNode = this

    open fun aggregate(): BasicNode = this

    /** The node where dependencies that start at this row start. */
    open fun linkSource(): BasicNode = this

    /** The node where dependencies that end at this row end. */
    open fun linkTarget(): BasicNode = this

    /**
     * The node that a reversed edge joins in place of this one: for a plain node, itself.
     */
    open fun companion(): BasicNode = this

    /** This node with all the inner nodes it stands for. */
    open fun flatten(): Collection<BasicNode> = listOf(this)

    /**
     * Only the row id; the start and finish of a group add their own suffix.
     */
    override fun toString(): String = "$rowId"

    companion object {
        @JvmStatic
        fun flatten(nodes: Stream<BasicNode>): Stream<BasicNode> = nodes.flatMap { it.flatten().stream() }
    }
}
