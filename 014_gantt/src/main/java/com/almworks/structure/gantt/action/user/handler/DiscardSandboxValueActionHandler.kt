/*
 * Handles a request to discard a bar's sandboxed value. The action's row id and field go to the
 * context's sandbox change factory, and its output becomes a result with low error probability.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.DiscardBarSandboxValueAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result

class DiscardSandboxValueActionHandler : UserActionHandler<DiscardBarSandboxValueAction> {
    override val actionType = DiscardBarSandboxValueAction::class
    override suspend fun handle(userAction: DiscardBarSandboxValueAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        // Unlike the resource-settings variant, the target here is a row id, not a resolved item
        // identity.
        return context.sandboxChangeFactory.discard(userAction.rowId, userAction.field).toResult(ProbabilityError.LOW)
    }
}
