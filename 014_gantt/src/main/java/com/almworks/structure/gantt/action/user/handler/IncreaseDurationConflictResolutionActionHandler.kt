package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.IncreaseDuration
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.action.user.service.DurationUpdateService
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

/**
 * Resolves a conflict by giving the row the duration it needs (as a duration change does), then un-ignores the row's
 * conflicts.
 */
class IncreaseDurationConflictResolutionActionHandler(
    private val durationUpdateService: DurationUpdateService
) : UserActionHandler<IncreaseDuration> {

    override val actionType: KClass<IncreaseDuration> = IncreaseDuration::class

    override suspend fun handle(userAction: IncreaseDuration, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val rowId = userAction.rowId
        val estimationSettings = context.config.getEstimationSettings(rowId)
        val result = durationUpdateService.updateDuration(rowId, userAction.duration, estimationSettings, context)
        // A failed duration update is returned as it is, so the row's conflicts stay ignored.
        if (!result.isValid) return result
        // A null from unignore adds nothing. The change joins the same update as the duration, and
        // is dropped when a valid result carries no update.
        context.conflictChangeFactory.unignore(rowId)?.let { result.result?.addChange(it) }
        return result
    }
}
