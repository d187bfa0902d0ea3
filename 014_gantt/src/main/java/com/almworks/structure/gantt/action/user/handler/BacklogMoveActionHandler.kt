package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.BacklogMoveAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

/**
 * Moves a row into a sprint of a board, or to the backlog (sprint id 0), as a sprint change does.
 */
class BacklogMoveActionHandler : UserActionHandler<BacklogMoveAction> {

    override val actionType: KClass<BacklogMoveAction> = BacklogMoveAction::class

    override suspend fun handle(userAction: BacklogMoveAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val update = SequenceUpdate()
        // changeSprint adds its changes to this initially empty update. The result is a success
        // even if nothing was added.
        changeSprint(userAction.rowId, userAction.rapidViewId, userAction.sprintId, update, context)
        return Result.success(update)
    }
}
