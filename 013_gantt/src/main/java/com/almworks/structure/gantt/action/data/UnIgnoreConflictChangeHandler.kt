/*
 * Stops ignoring scheduling conflicts on a Gantt row. It looks up the existing Gantt, asks the
 * conflicts service to un-ignore the given conflict types for that row and, on success, returns
 * the matching Ignore change that would reverse the request.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

class UnIgnoreConflictChangeHandler(
    private val conflictsService: SchedulingConflictsService,
    val ganttManager: GanttManager
) : AttributeChangeHandler<ConflictChange.UnIgnore, ConflictChange.Ignore, AppliedEffectBatch> {

    override val changeType: KClass<ConflictChange.UnIgnore> = ConflictChange.UnIgnore::class

    override suspend fun handle(change: ConflictChange.UnIgnore, context: AttributeChangeContext<AppliedEffectBatch>): Result<ConflictChange.Ignore> {
        val gantt = ganttManager.getExistingGantt(context.ganttId)
        val unIgnoreResult = conflictsService.unIgnoreConflicts(gantt as IGantt, change.rowId, change.types)
        // The Ignore change is built only inside flatMap, from the request's row id and conflict
        // types, so it mirrors exactly what was un-ignored.
        return unIgnoreResult.flatMap { Result.success(ConflictChange.Ignore(change.rowId, change.types)) }
    }
}
