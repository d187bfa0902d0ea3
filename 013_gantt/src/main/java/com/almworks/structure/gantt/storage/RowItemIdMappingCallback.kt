package com.almworks.structure.gantt.storage

import com.almworks.structure.gantt.storage.id.GanttId

/**
 * Told each row of a batch with the gantt item id it maps to.
 */
fun interface RowItemIdMappingCallback {
    fun onMapping(rowId: Long, itemId: GanttId)
}
