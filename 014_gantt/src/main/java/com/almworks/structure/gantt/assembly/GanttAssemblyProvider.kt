package com.almworks.structure.gantt.assembly

import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.IGantt

/**
 * Gives the assembly of a Gantt chart, by the chart's id.
 */
interface GanttAssemblyProvider {
    @Throws(GanttException::class)
    fun get(ganttId: Long): GanttAssembly

    /**
     * Same as getting by the chart's id, so implementations need only the id form.
     */
    @Throws(GanttException::class)
    fun get(gantt: IGantt): GanttAssembly = get(gantt.id)
}
