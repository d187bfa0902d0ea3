/*
 * Contract for leveling a gantt graph on an apply request, given current delays, a context and a
 * cancellation check, returning either a cancellation reason or the resulting leveling change.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.services.GanttChartData
import com.almworks.structure.gantt.services.change.LevelingChange
import com.almworks.structure.gantt.storage.id.GanttId
import com.atlassian.fugue.Either

interface TaskLeveler {
    fun levelGraph(
        request: ApplyResourceLevelingRequest,
        data: GanttChartData,
        currentDelays: Map<GanttId, Long>,
        ctx: LevelingContext,
        cancellationChecker: () -> CancellationReason?
    ): Either<CancellationReason, LevelingChange>
}
