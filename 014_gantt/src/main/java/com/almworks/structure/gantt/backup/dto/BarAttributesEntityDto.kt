/*
 * Carries one item's bar attributes within one gantt in backup form; every field except the gantt
 * and item keys is optional.
 */
package com.almworks.structure.gantt.backup.dto

import com.almworks.structure.gantt.BarType

data class BarAttributesEntityDto(
    val ganttId: Long,
    val itemId: String,
    val manualStart: Long?,
    val manualFinish: Long?,
    val milestoneDate: Long?,
    val estimate: Long?,
    val fixedDuration: Long?,
    val type: String?,
    val isAutoScheduled: Boolean?,
    val maxCapacity: Double?,
    val levelingPriority: Int?,
    val sprintId: Long?,
    val rapidViewId: Long?,
    val resource: String?,
    val attributeFlags: Long?
) : EntityDto {
    /**
     * True when nothing differs from the default bar, e.g. type "TASK", isAutoScheduled false and
     * attributeFlags 0 with all other fields null counts as empty.
     */
    override fun isEmpty(): Boolean = manualStart == null &&
        manualFinish == null &&
        milestoneDate == null &&
        estimate == null &&
        fixedDuration == null &&
        (type == null || (type == BarType.TASK.name)) &&
        isAutoScheduled != true &&
        maxCapacity == null &&
        levelingPriority == null &&
        sprintId == null &&
        rapidViewId == null &&
        resource == null &&
        (attributeFlags == null || attributeFlags == 0L)
    /**
     * Only the two keys appear, not the attribute values.
     */
    override fun toDebugString(): String = "attrs[ganttId=$ganttId][itemId=$itemId]"
}
