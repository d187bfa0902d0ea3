package com.almworks.structure.gantt.graph

/**
 * Way along the dependencies of the graph: from predecessors to successors, or back.
 */
enum class Direction {
    /**
     * FORWARD walks from predecessors to successors; BACKWARD walks from successors back to
     * predecessors.
     */
    FORWARD,
    BACKWARD;

    fun isForward(): Boolean = this == FORWARD

    fun isBackward(): Boolean = this == BACKWARD
}
