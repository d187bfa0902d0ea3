package com.almworks.structure.gantt.config

/**
 * A stored Gantt configuration: name, description, the top-level params (the base slice),
 * the slices that override them for some rows, and who may see and edit it.
 *
 * A configuration whose stored data could not be parsed keeps that data in [unparsedData]
 * (see [unparsed]): it has no params or slices, can be listed and deleted, and is never migrated,
 * validated or restored.
 */
data class GanttConfigDto(
    val id: Long,
    val name: String,
    val description: String,
    override val params: Map<String, Any?>,
    override val slices: List<SliceParams> = emptyList(),
    val permissions: ServerGanttPermissions,
    val unparsedData: String? = null,
    val assignees: List<String> = emptyList()
) : GanttConfigBean {

    fun hasDataParseError(): Boolean = unparsedData != null

    companion object {
        @JvmStatic
        fun unparsed(id: Long, permissions: ServerGanttPermissions, data: String?) =
            GanttConfigDto(id, "", "", emptyMap(), emptyList(), permissions, data ?: "")
    }
}
