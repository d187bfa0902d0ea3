package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.LevelingDelayAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

/**
 * Sets or clears (a null delay) the leveling delay of one row in the add-on's storage.
 */
class LevelingDelayActionHandler : UserActionHandler<LevelingDelayAction> {

    override val actionType: KClass<LevelingDelayAction> = LevelingDelayAction::class

    /**
     * This is always a success holding a single change. A null delay is passed on as it is,
     * clearing the stored delay.
     */
    override suspend fun handle(userAction: LevelingDelayAction, context: UserActionContext<*, *>): Result<SequenceUpdate> =
        Result.success(SequenceUpdate.of(context.internalChangeFactory.levelingDelayChange(userAction.rowId, userAction.delay)))
}
