package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.config.db.DbConfigDataDto
import com.almworks.structure.gantt.config.db.DbSliceParamsDto

/**
 * A stored Gantt configuration: name, description, the top-level params (the base slice),
 * the slices that override them for some rows, and who may see and edit it.
 *
 * A configuration whose stored data could not be parsed keeps that data in [unparsedData]
 * (see [unparsed]): it has no params or slices, can be listed and deleted, and is never migrated,
 * validated or restored.
 */
data class GanttConfigDto(
    override val id: Long,
    val name: String,
    val description: String,
    override val params: Map<String, Any?>,
    override val slices: List<SliceParams> = emptyList(),
    val permissions: ServerGanttPermissions,
    val unparsedData: String? = null,
    val assignees: List<String> = emptyList()
) : GanttConfigBean {

    fun hasDataParseError(): Boolean = unparsedData != null

    /** The stored form: name, description, params and slices (the permissions are stored apart). */
    fun forDb(): DbConfigDataDto = DbConfigDataDto(name, description, params, slices.map { with(DbSliceParamsDto) { it.forDb() } })

    /** The same configuration owned by the given user, its permission rules kept. */
    fun withOwner(ownerKey: String?): GanttConfigDto = copy(permissions = permissions.copy(ownerKey = ownerKey))

    companion object {
        @JvmStatic
        fun unparsed(id: Long, permissions: ServerGanttPermissions, data: String?) =
            GanttConfigDto(id, "", "", emptyMap(), emptyList(), permissions, data ?: "")
    }
}
