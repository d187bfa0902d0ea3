/*
 * Backup record of a calendar, linked to a parent through parentId and judged only by its
 * definition text.
 */
package com.almworks.structure.gantt.backup.dto

data class CalendarEntityDto(
        val id: Long,
        val parentId: Long,
        val name: String,
        val definition: String,
        val description: String?
) : EntityDto {

    override fun isEmpty(): Boolean {
        // A calendar with a name but an empty definition still counts as empty.
        return definition.isEmpty()
    }

    override fun toDebugString(): String {
        return "calendar#${id}[parentId=${parentId}]"
    }
}
