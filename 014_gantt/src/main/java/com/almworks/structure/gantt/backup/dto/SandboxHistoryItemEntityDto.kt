/*
 * Records one sandbox history entry: the redo and undo JSON of a change, the user key and
 * timestamp.
 */
package com.almworks.structure.gantt.backup.dto

data class SandboxHistoryItemEntityDto(
    val id: Long,
    val sandboxId: Long,
    val type: Int,

    val redoJson: String?,
    val undoJson: String?,

    val restorePreviousItemId: Int,
    val restoreItemId: Int,

    val userKey: String,
    val timestamp: Long,
    val changesCounter: Int?
) : EntityDto {
    /**
     * Always reports non-empty, whatever its fields hold.
     */
    override fun isEmpty() = false

    override fun toDebugString() = "sandboxhistoryitem#$id[ganttId=$sandboxId][type=$type]"

}
