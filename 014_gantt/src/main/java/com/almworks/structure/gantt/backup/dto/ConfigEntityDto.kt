package com.almworks.structure.gantt.backup.dto

import org.apache.commons.lang3.StringUtils

data class ConfigEntityDto(
    val id: Long,
    val data: String?,
    val permissions: String?,
    /** The boards that the configuration names, as they were at backup time (to find them again on migration). */
    val boardInfos: List<BoardInfo> = emptyList()
) : EntityDto {
    /**
     * Null and empty data both count as empty; permissions are not considered.
     */
    override fun isEmpty(): Boolean = StringUtils.isEmpty(data)

    override fun toDebugString(): String {
        return "config#${id}"
    }

}
