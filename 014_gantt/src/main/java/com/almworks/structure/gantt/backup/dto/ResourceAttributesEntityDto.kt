/*
 * Holds one resource's attribute settings in a gantt chart as a record, where null fields mean a
 * setting has no value.
 */
package com.almworks.structure.gantt.backup.dto

data class ResourceAttributesEntityDto(
    val ganttId: Long,
    val resourceItemId: String,
    val calendarId: Long?,
    val zoneId: String?,
    val availability: String?,
    val capacity: Int?,
    val attributeFlags: Long?
) : EntityDto {
    override fun isEmpty(): Boolean {
        // An attributeFlags of 0 counts as unset, just like null.
        return availability == null && zoneId == null && capacity == null && calendarId == null && (attributeFlags == null || attributeFlags == 0L)
    }

    override fun toDebugString(): String = "resourcesettings[ganttId=$ganttId][itemId=$resourceItemId]"
}
