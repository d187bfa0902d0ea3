package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.storage.id.GanttId

/**
 * The row of a group bar in the basic graph. It stands for two inner nodes: the group's start, where
 * group-start edges leave for its members and where dependencies into the group arrive, and the
 * group's aggregate (its finish), where its members report and where dependencies from the group
 * leave. A dependency between a group and one of its own members therefore closes a cycle.
 */
class GroupWrap private constructor(rowId: Long, identity: GanttId) : BasicNode(rowId, identity) {
    /**
     * These are created once per wrap. Edges join nodes by identity, so start and finish must stay
     * the same objects for the wrap's lifetime.
     */
    val start: GroupNode = GroupNode(rowId, identity, this, true)
    val finish: GroupNode = GroupNode(rowId, identity, this, false)

    override val isGroup: Boolean
        get() = true

    override fun memberAnchor(): BasicNode = start

    override fun aggregate(): BasicNode = finish

    /**
     * Dependencies leave a group at its finish and enter it at its start. A dependency to or from
     * a group therefore spans the whole group.
     */
    override fun linkSource(): BasicNode = finish

    override fun linkTarget(): BasicNode = start

    /**
     * The wrap comes first, then start, then finish.
     */
    override fun flatten(): Collection<BasicNode> = listOf(this, start, finish)

    companion object {
        @JvmStatic
        fun of(rowId: Long, identity: GanttId): GroupWrap = GroupWrap(rowId, identity)
    }
}

/**
 * The start or the finish of a group bar (see [GroupWrap]); a reversed edge joins the other one.
 */
class GroupNode(rowId: Long, identity: GanttId, val group: GroupWrap, val isStart: Boolean) : BasicNode(rowId, identity) {
    override val isGroup: Boolean
        get() = true

    /**
     * A reversed edge swaps ends: start maps to finish, and finish to start.
     */
    override fun companion(): BasicNode = if (isStart) group.finish else group.start

    override fun toString(): String = "$rowId." + if (isStart) "start" else "finish"
}
