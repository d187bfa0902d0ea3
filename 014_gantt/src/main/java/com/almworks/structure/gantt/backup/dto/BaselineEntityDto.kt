/*
 * Holds one gantt baseline in backup form; it counts as empty when data is null or "", whatever
 * its name.
 */
package com.almworks.structure.gantt.backup.dto

import org.apache.commons.lang3.StringUtils

data class BaselineEntityDto(
    val id: Long,
    val ganttId: Long,
    val name: String?,
    val timestamp: Long,
    val creator: String,
    val data: String?) : EntityDto {
    override fun isEmpty(): Boolean = StringUtils.isEmpty(data)
    override fun toDebugString(): String = "baseline#$id[ganttId=$ganttId]"
}
