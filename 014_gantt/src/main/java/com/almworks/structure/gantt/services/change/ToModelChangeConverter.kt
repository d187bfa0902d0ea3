/*
 * Turns REST-layer Gantt change objects into model GanttChange lists by double dispatch. convert
 * checks the concrete REST subtype and calls the matching visit method of a
 * ToModelChangeConverter. Each visit returns a list, so one REST change may become several model
 * changes or none. Any REST type not matched here causes an IllegalArgumentException naming the
 * change.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.rest.data.change.RestBarBacklogChange
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingDelayChange
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingPriorityChange
import com.almworks.structure.gantt.rest.data.change.RestBarMaxCapacityChange
import com.almworks.structure.gantt.rest.data.change.RestBarSprintChange
import com.almworks.structure.gantt.rest.data.change.RestBarTypeChange
import com.almworks.structure.gantt.rest.data.change.RestConflictChange
import com.almworks.structure.gantt.rest.data.change.RestDependencyChange
import com.almworks.structure.gantt.rest.data.change.RestSchedulingChange
import com.atlassian.annotations.PublicApi
import com.almworks.structure.gantt.rest.data.change.RestGanttChange

@PublicApi
interface ToModelChangeConverter {

    fun visitSchedulingChange(change: RestSchedulingChange): List<GanttChange>

    fun visitDependencyChange(change: RestDependencyChange): List<GanttChange>

    /**
     * Conflict changes map to visitUpdateConflictChange, whose name differs from its REST type's.
     */
    fun visitUpdateConflictChange(change: RestConflictChange): List<GanttChange>

    fun visitBarTypeChange(change: RestBarTypeChange): List<GanttChange>

    fun visitBarMaxCapacityChange(change: RestBarMaxCapacityChange): List<GanttChange>

    fun visitBarSprintChange(change: RestBarSprintChange): List<GanttChange>

    fun visitBarBacklogChange(change: RestBarBacklogChange): List<GanttChange>

    fun visitBarLevelingPriorityChange(change: RestBarLevelingPriorityChange): List<GanttChange>

    fun visitBarLevelingDelayChange(change: RestBarLevelingDelayChange): List<GanttChange>
}

/**
 * Dispatch is by is-checks in order, so a new REST change type needs both a visit method and a
 * branch here, or it reaches the else branch and throws.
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
