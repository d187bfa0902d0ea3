/*
 * Records a sandbox's history tree as a string, with its version and the current item.
 */
package com.almworks.structure.gantt.backup.dto

data class SandboxHistoryTreeEntityDto(
    val sandboxId: Long,

    val version: Int,

    val currentItemId: Int,
    val currentChangesCounter: Int?,

    val tree: String
): EntityDto {
    /**
     * Always non-empty, even with no changes counter.
     */
    override fun isEmpty() = false

    override fun toDebugString() = "sandboxhistorytree[ganttId=$sandboxId]"
}
