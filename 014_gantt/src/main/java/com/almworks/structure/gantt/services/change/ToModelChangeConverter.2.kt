package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.rest.data.change.RestBarBacklogChange
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingDelayChange
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingPriorityChange
import com.almworks.structure.gantt.rest.data.change.RestBarMaxCapacityChange
import com.almworks.structure.gantt.rest.data.change.RestBarSprintChange
import com.almworks.structure.gantt.rest.data.change.RestBarTypeChange
import com.almworks.structure.gantt.rest.data.change.RestConflictChange
import com.almworks.structure.gantt.rest.data.change.RestDependencyChange
import com.almworks.structure.gantt.rest.data.change.RestGanttChange
import com.almworks.structure.gantt.rest.data.change.RestSchedulingChange

/**
 * Dispatches a client change to the matching visitor method. Every visitor returns a list because
 * one client edit may map to several model changes. A RestGanttChange subtype without a branch
 * here is rejected with IllegalArgumentException rather than ignored, so each new subtype needs
 * both a branch and a visitor method.
 */
fun RestGanttChange.convert(converter: ToModelChangeConverter): List<GanttChange> = when (this) {
    is RestSchedulingChange -> converter.visitSchedulingChange(this)
    is RestDependencyChange -> converter.visitDependencyChange(this)
    is RestConflictChange -> converter.visitUpdateConflictChange(this)
    is RestBarTypeChange -> converter.visitBarTypeChange(this)
    is RestBarMaxCapacityChange -> converter.visitBarMaxCapacityChange(this)
    is RestBarSprintChange -> converter.visitBarSprintChange(this)
    is RestBarBacklogChange -> converter.visitBarBacklogChange(this)
    is RestBarLevelingPriorityChange -> converter.visitBarLevelingPriorityChange(this)
    is RestBarLevelingDelayChange -> converter.visitBarLevelingDelayChange(this)
    else -> throw IllegalArgumentException("Not supported change: $this")
}
