package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

/**
 * Marks a row's conflicts of the given types ignored; the undo un-ignores the same types
 * (the counterpart of [UnIgnoreConflictChangeHandler]).
 */
class IgnoreConflictChangeHandler(
    private val conflictsService: SchedulingConflictsService,
    val ganttManager: GanttManager
) : AttributeChangeHandler<ConflictChange.Ignore, ConflictChange.UnIgnore, AppliedEffectBatch> {

    override val changeType: KClass<ConflictChange.Ignore> = ConflictChange.Ignore::class

    override suspend fun handle(change: ConflictChange.Ignore, context: AttributeChangeContext<AppliedEffectBatch>): Result<ConflictChange.UnIgnore> {
        // The gantt is looked up by the id the action runs against, not by anything carried in the
        // change.
        val gantt = ganttManager.getExistingGantt(context.ganttId)
        val ignoreResult = conflictsService.ignoreConflicts(gantt as IGantt, change.rowId, change.types)
        // The undo is built only when ignoring succeeds. A failure passes through as it is, so
        // nothing can later un-ignore a change that never happened.
        return ignoreResult.flatMap { Result.success(ConflictChange.UnIgnore(change.rowId, change.types)) }
    }
}
