package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.services.change.CompositeGanttChange
import com.almworks.structure.gantt.services.change.ConflictChange
import com.almworks.structure.gantt.services.change.ForceAutoSchedulingChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.SchedulingChange
import com.almworks.structure.gantt.services.change.toSchedulingChangeType
import com.almworks.structure.gantt.settings.GanttFeatures
import com.google.common.collect.ImmutableList

/**
 * Turns a conflict resolution into a scheduling change; trimDownAllowed and both states are passed
 * through unchanged.
 */
fun toSchedulingChange(change: ConflictChange, trimDownAllowed: Boolean, ganttFeatures: GanttFeatures): GanttChange {
    val schedulingChange = SchedulingChange(change.rowId,
            change.zoneId,
            change.action.toSchedulingChangeType(),
            trimDownAllowed,
            change.newState,
            change.oldState
    )
    // When the resolution flips auto-scheduling, the scheduling change alone is not enough, so a
    // forced auto-scheduling change is bundled after it.
    return if (change.newState.autoSchedule != change.oldState.autoSchedule) {
        // Order in the list matters: the scheduling change comes first, then auto-scheduling is
        // forced on.
        CompositeGanttChange(
                change.zoneId,
                ganttFeatures,
                ImmutableList.of(
                        schedulingChange,
                        ForceAutoSchedulingChange(change.rowId, change.zoneId, true)
                )
        )
    } else {
        schedulingChange
    }
}
