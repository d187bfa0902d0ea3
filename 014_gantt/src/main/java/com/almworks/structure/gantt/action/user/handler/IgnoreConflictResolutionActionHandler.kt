/*
 * Records a user's choice to ignore one conflict on a row. The conflict change factory ignores
 * just the action's conflict type for that row.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.ConflictResolutionAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result
import java.util.EnumSet

class IgnoreConflictResolutionActionHandler : UserActionHandler<ConflictResolutionAction.Ignore> {
    override val actionType = ConflictResolutionAction.Ignore::class

    override suspend fun handle(userAction: ConflictResolutionAction.Ignore, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        // The factory takes a set of types, so the single type is wrapped in a one-element
        // EnumSet.
        return context.conflictChangeFactory.ignore(userAction.rowId, EnumSet.of(userAction.conflictType)).toResult()
    }
}
