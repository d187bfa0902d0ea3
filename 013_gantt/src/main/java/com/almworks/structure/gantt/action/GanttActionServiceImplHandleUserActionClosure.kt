/*
 * Packs one user action, its handler and the server context into a suspend block that runs inside
 * a coroutine scope.
 */
package com.almworks.structure.gantt.action

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserAction
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result
import kotlinx.coroutines.CoroutineScope

internal class GanttActionServiceImplHandleUserActionClosure(
    private val actionFactory: UserActionHandler<UserAction>,
    private val userAction: UserAction,
    private val context: ServerUserActionContext
) : suspend (CoroutineScope) -> Result<SequenceUpdate>? {
    /**
     * The scope argument is not used; whatever the handler returns, a null result included, is
     * passed back unchanged.
     */
    override suspend fun invoke(p1: CoroutineScope): Result<SequenceUpdate>? {
        return actionFactory.handle(userAction, context)
    }
}
