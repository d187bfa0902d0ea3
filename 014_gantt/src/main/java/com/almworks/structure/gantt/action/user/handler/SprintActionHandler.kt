/*
 * Handles a sprint change for one row. It records the new sprint through changeSprint and, only
 * when the action forces auto scheduling off, adds a switch to manual scheduling.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.SprintChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

class SprintActionHandler : UserActionHandler<SprintChangeAction> {

    override val actionType: KClass<SprintChangeAction> = SprintChangeAction::class

    override suspend fun handle(
        userAction: SprintChangeAction,
        context: UserActionContext<*, *>,
    ): Result<SequenceUpdate> {
        val update = SequenceUpdate()
        // The fourth component of the action is not used by this handler.
        val (rowId, rapidViewId, sprintId, _, forceAutoScheduling) = userAction
        changeSprint(rowId, rapidViewId, sprintId, update, context)
        // Only false adds a mode change, which switches the row to manual; true leaves the
        // scheduling mode untouched.
        if (forceAutoScheduling == false) {
            val internalChangeFactory = context.internalChangeFactory
            val change = internalChangeFactory.schedulingModeChange(rowId, forceAutoScheduling)
            update.addChange(change, ProbabilityError.LOW)
        }
        return Result.success(update)
    }

}

/**
 * In a sandbox, both the sprint id and the rapid view id are written as internal low-risk changes.
 * Otherwise a single external sprint change with high probability of error is added, and
 * rapidViewId is not used.
 */
suspend fun changeSprint(rowId: Long, rapidViewId: Long, sprintId: Long, update: SequenceUpdate, context: UserActionContext<*, *>) {
  if (context.isSandbox) {
    update.addChange(context.internalChangeFactory.sprintIdChange(rowId, sprintId), ProbabilityError.LOW)
    update.addChange(context.internalChangeFactory.rapidViewIdChange(rowId, rapidViewId), ProbabilityError.LOW)

  } else {
    update.addChange(context.externalChangeFactory.sprintChange(rowId, sprintId), ProbabilityError.HIGH)
  }
}
