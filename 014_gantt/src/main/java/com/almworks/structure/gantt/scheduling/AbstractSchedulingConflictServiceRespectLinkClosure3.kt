/*
 * A suspend function object that maps any GanttChange to a Result, using the captured
 * ConflictChange's zone, conflict type and action with the incoming change's old state.
 */
package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.ConflictChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.SchedulingChange

// Turns an applied scheduling change into the inverse conflict change; other changes yield no result
internal class AbstractSchedulingConflictServiceRespectLinkClosure3(
    private val service: AbstractSchedulingConflictService,
    private val rowId: Long,
    private val change: ConflictChange
) : suspend (GanttChange) -> Result<GanttChange?> {
    override suspend fun invoke(
        it: GanttChange
    ): Result<GanttChange?> {
        // A change of any other kind still succeeds, with a null value rather than a failure.
        return if (it !is SchedulingChange) {
            Result.success(null)
        } else {
            // The incoming change's oldState goes in the slot before the captured change's
            // oldState; the row id and the feature set come from this object and the service, not
            // from change.
            val cf = ConflictChange(
                rowId, change.zoneId, service.ganttFeatures, change.conflictType,
                change.action, it.oldState, change.oldState
            )
            Result.success(cf.inverse())
        }
    }
}
