package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.graph.basic.BasicGraphSource

/**
 * Gives callers a graph source for a gantt's rows without exposing how sources are built or
 * reused.
 */
interface BasicGraphService {
    /**
     * Returns graph source for specific gantt's rows
     */
    fun getBasicGraphSource(gantt: IGantt) : BasicGraphSource
}
