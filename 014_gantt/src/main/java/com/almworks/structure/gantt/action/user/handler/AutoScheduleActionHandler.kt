/*
 * Resolves a scheduling conflict by returning a row to automatic scheduling. handle always adds a
 * scheduling-mode change to auto with low probability error. It then adds a leveling-delay
 * clearing change and an unignore change only when their producers return one.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.clearLevelingDelay
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.ConflictResolutionAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

internal class AutoScheduleActionHandler : UserActionHandler<ConflictResolutionAction.AutoSchedule> {

    override val actionType: KClass<ConflictResolutionAction.AutoSchedule> =
        ConflictResolutionAction.AutoSchedule::class

    override suspend fun handle(
        userAction: ConflictResolutionAction.AutoSchedule,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        val sequenceUpdate = SequenceUpdate()

        val schedulingModeChange = context.internalChangeFactory.schedulingModeChange(userAction.rowId, true)
        sequenceUpdate.addChange(schedulingModeChange, ProbabilityError.LOW)

        // A null from clearLevelingDelay adds nothing; otherwise its change joins with the same
        // low probability error as the mode switch.
        clearLevelingDelay(userAction.rowId, context)?.let { sequenceUpdate.addChange(it, ProbabilityError.LOW) }

        // if the item was ignored by user, we remove it from the list of ignored items
        context.conflictChangeFactory.unignore(userAction.rowId)?.let {
            sequenceUpdate.addChange(it)
        }

        return Result.success(sequenceUpdate)
    }
}
