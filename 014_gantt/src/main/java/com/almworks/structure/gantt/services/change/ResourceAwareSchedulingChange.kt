/*
 * Wraps an existing SchedulingChange by copying all of its fields and adding the zone of the
 * assigned resource. Visitors receive it through visitResourceAwareSchedulingChange.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

import java.time.ZoneId

@PublicApi
class ResourceAwareSchedulingChange(change: SchedulingChange, val resourceZone: ZoneId) : SchedulingChange(
    change.rowId, change.zoneId, change.type, change.isTrimDownAllowed,
    change.newState,
    change.oldState,
) {

    /**
     * The parent's inverse is wrapped again, so the resource zone is kept on the reverse change.
     */
    override fun inverse(): ResourceAwareSchedulingChange = ResourceAwareSchedulingChange(super.inverse(), resourceZone)

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? {
        return visitor.visitResourceAwareSchedulingChange(this)
    }
}
