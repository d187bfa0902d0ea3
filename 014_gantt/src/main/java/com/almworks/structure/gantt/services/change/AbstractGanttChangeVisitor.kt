/*
 * Supplies a base visitor for Gantt changes whose handlers all throw StructureRuntimeException
 * instead of returning a result. A concrete visitor extends it and overrides only the change kinds
 * it can apply. Any other change passed to it through GanttChange.accept fails immediately with an
 * exception naming that kind. This avoids returning null, which the nullable Result type would
 * allow. Overridden handlers return a Result wrapping a GanttChange, which the change classes'
 * inverse methods suggest may be used for undo.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
abstract class AbstractGanttChangeVisitor : GanttChangeVisitor<Result<GanttChange>> {

  override suspend fun visitConstraintChange(change: ConstraintChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle constraint change")
  }

  override suspend fun visitSchedulingChange(change: SchedulingChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle scheduling change")
  }

  override suspend fun visitResourceAwareSchedulingChange(change: ResourceAwareSchedulingChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle resource aware scheduling change")
  }

  override suspend fun visitConflictChange(change: ConflictChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle conflict change")
  }

  override suspend fun visitBarTypeChange(change: BarTypeChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle bar type change")
  }

  override suspend fun visitDependencyChange(change: BarDependencyChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle dependency change")
  }

  override suspend fun visitBarMaxCapacityChange(change: BarMaxCapacityChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle max capacity change")
  }

  override suspend fun visitBarSprintChange(change: BarSprintChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle sprint change")
  }

  /**
   * The handler is named for scheduling mode but takes a ForceAutoSchedulingChange, and its
   * message speaks of scheduling flags.
   */
  override suspend fun visitSchedulingModeChange(change: ForceAutoSchedulingChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle scheduling flags change")
  }

  override suspend fun visitEstimateChange(change: EstimateChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle estimate change")
  }

  override suspend fun visitDurationChange(change: DurationChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle duration change")
  }

  override suspend fun visitLevelingChange(change: LevelingChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle leveling change")
  }

  override suspend fun visitBarLevelingDelayChange(change: BarLevelingDelayChange): Result<GanttChange>? {
    throw StructureRuntimeException("Unable to handle leveling delay change")
  }
}
