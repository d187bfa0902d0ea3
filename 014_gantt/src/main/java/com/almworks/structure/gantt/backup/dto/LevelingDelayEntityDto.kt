/*
 * Backup record of leveling delay data for one gantt, counted empty when that data is null or "".
 */
package com.almworks.structure.gantt.backup.dto

import org.apache.commons.lang3.StringUtils

data class LevelingDelayEntityDto(
    val ganttId: Long,
    val data: String?
) : EntityDto {

    override fun isEmpty(): Boolean = StringUtils.isEmpty(data)

    override fun toDebugString(): String {
        return "levdelay[ganttId=${ganttId}]"
    }

}
