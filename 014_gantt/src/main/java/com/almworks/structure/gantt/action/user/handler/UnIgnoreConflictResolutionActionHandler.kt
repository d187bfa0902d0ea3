/*
 * Turns an un-ignore conflict resolution action into a sequence update by asking the context's
 * conflict change factory to un-ignore the action's conflict type on its row, then wrapping the
 * outcome as a Result.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.UnIgnore
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.services.Result
import java.util.EnumSet

internal class UnIgnoreConflictResolutionActionHandler : UserActionHandler<UnIgnore> {

  override val actionType = UnIgnore::class

  override suspend fun handle(userAction: UnIgnore, context: UserActionContext<*, *>): Result<SequenceUpdate> {
    // EnumSet.of wraps the single conflict type because unignore takes a set, so each call passes
    // exactly one type.
    return context.conflictChangeFactory.unignore(userAction.rowId, EnumSet.of(userAction.conflictType)).toResult()
  }
}
