package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.BarDependency

/**
 * Kinds of edges of the basic graph: the four dependency types, and the structural edges that
 * tie a group to its members.
 */
enum class EdgeType {
    FS, FF, SS, SF,
    GROUP_START,
    EXTRA_GROUP_START,
    AGGREGATE;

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
