/*
 * Double-dispatch target for GanttChange types, where a change's accept calls the one method that
 * matches its type. Because every method has a default body, an implementation overrides only the
 * kinds of change it handles.
 */
package com.almworks.structure.gantt.services.change

import com.atlassian.annotations.PublicApi

/**
 * Visitor model for changes
 * Default implementations return `null`
 */
@PublicApi
interface GanttChangeVisitor<T> {
    suspend fun visitConstraintChange(change: ConstraintChange): T? = null
    suspend fun visitSchedulingChange(change: SchedulingChange): T? = null
    /**
     * ResourceAwareSchedulingChange overrides accept so that it lands here rather than in
     * visitSchedulingChange.
     */
    suspend fun visitResourceAwareSchedulingChange(change: ResourceAwareSchedulingChange): T? = null
    suspend fun visitDependencyChange(change: BarDependencyChange): T? = null
    suspend fun visitConflictChange(change: ConflictChange): T? = null
    suspend fun visitBarTypeChange(change: BarTypeChange): T? = null
    suspend fun visitBarMaxCapacityChange(change: BarMaxCapacityChange): T? = null
    suspend fun visitBarSprintChange(change: BarSprintChange): T? = null
    /**
     * ForceAutoSchedulingChange dispatches here.
     */
    suspend fun visitSchedulingModeChange(change: ForceAutoSchedulingChange): T? = null
    suspend fun visitEstimateChange(change: EstimateChange): T? = null
    suspend fun visitDurationChange(change: DurationChange): T? = null
    suspend fun visitLevelingChange(change: LevelingChange): T? = null
    suspend fun visitBarLevelingDelayChange(change: BarLevelingDelayChange): T? = null
    suspend fun visitBarLevelingPriorityChange(change: BarLevelingPriorityChange): T? = null
}
