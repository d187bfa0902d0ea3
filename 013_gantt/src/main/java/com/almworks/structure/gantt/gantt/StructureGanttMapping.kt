package com.almworks.structure.gantt.gantt

import com.almworks.structure.gantt.exception.GanttException
import java.util.Optional

/**
 * Which gantts a structure has: by name, the structure's main gantt, and the gantt a request names
 * by id or by name within a structure.
 */
interface StructureGanttMapping {
    @Throws(GanttException::class)
    fun getGantts(ganttName: String): List<StructureGanttId>

    /**
     * Empty when the structure has no main gantt.
     */
    @Throws(GanttException::class)
    fun getMainGanttId(structureId: Long): Optional<StructureGanttId>

    /**
     * The gantt of the given id when there is one, else the structure's gantt of the given name.
     */
    @Throws(GanttException::class)
    fun resolveGanttId(structureId: Long, ganttId: Long?, ganttName: String?): Optional<StructureGanttId>
}
