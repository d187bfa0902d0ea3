/*
 * Backup record of a gantt chart bound to a structure, where emptiness depends only on its
 * settings text.
 */
package com.almworks.structure.gantt.backup.dto

import com.almworks.structure.gantt.gantt.GanttType

import org.apache.commons.lang3.StringUtils

data class GanttEntityDto(
        val id: Long,
        val structureId: Long,
        val type: String,
        val createdAt: Long,
        val configId: Long?,
        val originalGanttId: Long?,
        val name: String?,
        val creator: String?,
        val settings: String?
) : EntityDto {

    /**
     * Compares the stored type string with the MAIN constant's exact name, so any other spelling
     * or case gives false.
     */
    fun isMain(): Boolean = type == GanttType.MAIN.name

    override fun isEmpty(): Boolean {
        // StringUtils.isEmpty treats both null and "" as empty.
        return StringUtils.isEmpty(settings)
    }

    override fun toDebugString(): String {
        return "gantt#${id}[type=${type},sid=${structureId}]"
    }
}
