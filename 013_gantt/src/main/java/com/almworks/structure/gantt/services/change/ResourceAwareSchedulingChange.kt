/*
 * Extends a scheduling change with a resource time zone, copying the given change's fields and
 * routing itself to the resource-aware visitor handler.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import java.time.ZoneId

class ResourceAwareSchedulingChange(change: SchedulingChange, val resourceZone: ZoneId) : SchedulingChange(
        change.rowId, change.zoneId, change.type, change.isTrimDownAllowed, change.newState, change.oldState) {

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>?>): Result<GanttChange>? {
        return visitor.visitResourceAwareSchedulingChange(this)
    }

    /**
     * Inversion swaps the old and new states but keeps resourceZone, so the undo stays
     * resource-aware.
     */
    override fun inverse(): ResourceAwareSchedulingChange = ResourceAwareSchedulingChange(
            SchedulingChange(rowId, zoneId, type, isTrimDownAllowed, oldState, newState), resourceZone)
}
