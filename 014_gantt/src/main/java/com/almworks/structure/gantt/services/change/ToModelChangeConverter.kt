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

@PublicApi
interface ToModelChangeConverter {

    /**
     * Each overload takes one kind of REST change, so a new REST change kind needs a new method
     * here and an implementation in every converter.
     */
    fun visitSchedulingChange(change: RestSchedulingChange): List<GanttChange>

    fun visitDependencyChange(change: RestDependencyChange): List<GanttChange>

    fun visitUpdateConflictChange(change: RestConflictChange): List<GanttChange>

    fun visitBarTypeChange(change: RestBarTypeChange): List<GanttChange>

    fun visitBarMaxCapacityChange(change: RestBarMaxCapacityChange): List<GanttChange>

    fun visitBarSprintChange(change: RestBarSprintChange): List<GanttChange>

    fun visitBarBacklogChange(change: RestBarBacklogChange): List<GanttChange>

    fun visitBarLevelingPriorityChange(change: RestBarLevelingPriorityChange): List<GanttChange>

    fun visitBarLevelingDelayChange(change: RestBarLevelingDelayChange): List<GanttChange>
}
