package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.services.GanttChartData
import com.almworks.structure.gantt.services.change.LevelingChange
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.util.Either

/**
 * Resource TaskLeveler is a heart of the leveling algorithm.
 * Leveler processes data and returns a "command" (see [LevelingChange]) to change dates to other services.
 */
interface TaskLeveler {
  /**
   * Computes date changes from the chart data and the current delays per id. Stops early and
   * returns the reason on the left when the cancellation checker gives a non-null reason.
   */
  fun levelGraph(
    request: ApplyResourceLevelingRequest,
    data: GanttChartData<*>,
    currentDelays: Map<GanttId, Long>,
    ctx: LevelingContext,
    cancellationChecker: () -> CancellationReason?
  ): Either<CancellationReason, LevelingChange>
}
