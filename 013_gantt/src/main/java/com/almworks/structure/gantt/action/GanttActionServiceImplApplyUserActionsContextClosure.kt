/*
 * Resolves a row id to its Gantt bar through a lazy map that is built on the first lookup; rows
 * without a bar give null.
 */
package com.almworks.structure.gantt.action

import com.almworks.structure.gantt.GanttBar

internal class GanttActionServiceImplApplyUserActionsContextClosure(
    private val ganttBarByRowId: Lazy<Map<Long, GanttBar>>
) : (Long) -> GanttBar? {
    override fun invoke(rowId: Long): GanttBar? {
        return this.ganttBarByRowId.value[rowId]
    }
}
