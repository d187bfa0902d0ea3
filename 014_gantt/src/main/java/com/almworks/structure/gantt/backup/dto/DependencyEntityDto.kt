package com.almworks.structure.gantt.backup.dto

import com.almworks.structure.gantt.links.BarDependencyMask

data class DependencyEntityDto(
    val ganttId: Long,
    val sourceItemId: String,
    val targetItemId: String,
    val type: String,
    val mask: Int?,
    val lagTime: Long?
) : EntityDto {

    // A dependency that only carries a lag time but has no lag value holds nothing
    override fun isEmpty(): Boolean {
        // Empty only when the mask resolves to exactly LAG_TIME and no lag is stored; any other
        // mask bit keeps the dependency.
        return BarDependencyMask.of(mask) == BarDependencyMask.LAG_TIME && lagTime == null
    }

    override fun toDebugString(): String {
        // Identifies the dependency by gantt and both item ids, since it has no id of its own.
        return "dep[ganttId=${ganttId}][from=${sourceItemId}][to=${targetItemId}]"
    }
}
