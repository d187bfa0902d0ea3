package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.BarDependency

/**
 * Kinds of edges of the basic graph: the four dependency types, and the structural edges that
 * tie a group to its members.
 */
enum class EdgeType(
    /** The order in which the cycle check takes a node's edges: the structural edges before the dependencies. */
    val priority: Int
) {
    /**
     * All four dependency kinds share priority 0, and all structural kinds share 1.
     */
    FS(0), FF(0), SS(0), SF(0),
    GROUP_START(1),
    EXTRA_GROUP_START(1),
    AGGREGATE(1);

    companion object {
        @JvmStatic
        fun of(type: BarDependency.Type): EdgeType = when (type) {
            BarDependency.Type.FINISH_TO_START -> FS
            BarDependency.Type.FINISH_TO_FINISH -> FF
            BarDependency.Type.START_TO_START -> SS
            BarDependency.Type.START_TO_FINISH -> SF
        }
    }
}
