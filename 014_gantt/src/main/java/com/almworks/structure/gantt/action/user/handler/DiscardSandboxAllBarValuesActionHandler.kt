/*
 * Discards every sandboxed bar value of one row. The row's bar attributes supply its sandbox
 * flags, and the sandbox change factory builds the discard from the row id and those flags. The
 * outcome is wrapped as a result with low probability error.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.DiscardSandboxAllBarValuesAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result

class DiscardSandboxAllBarValuesActionHandler : UserActionHandler<DiscardSandboxAllBarValuesAction> {
    override val actionType = DiscardSandboxAllBarValuesAction::class

    override suspend fun handle(userAction: DiscardSandboxAllBarValuesAction, context: UserActionContext<*, *>):
            Result<SequenceUpdate> {
        // A row without bar attributes has nothing to discard, so an empty SequenceUpdate is
        // returned as success instead of an error.
        val ba = context.getBarAttributes(userAction.rowId) ?: return Result.success(SequenceUpdate())
        val discarded = context.sandboxChangeFactory.discard(userAction.rowId, ba.sandboxFlags)
        return discarded.toResult(ProbabilityError.LOW)
    }
}
