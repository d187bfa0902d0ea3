/*
 * Handles a milestone toggle by turning the user action into internal changes, each marked with a
 * low probability of error. Switching the bar type to NONE yields a sequence of three changes,
 * while any other type yields a single type change.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.MilestoneToggleAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result

class MilestoneToggleActionHandler : UserActionHandler<MilestoneToggleAction> {
    override val actionType = MilestoneToggleAction::class

    override suspend fun handle(userAction: MilestoneToggleAction, context: UserActionContext<*, *>) =
            if (userAction.type == BarType.NONE) {
                Result.success(with(SequenceUpdate()) {
                    // Destructuring takes rowId and type, the same two values the else branch
                    // reads by name.
                    val (rowId, type) = userAction
                    addChange(context.internalChangeFactory.typeChange(rowId, type), ProbabilityError.LOW)
                    addChange(context.internalChangeFactory.milestoneDateChange(rowId, null), ProbabilityError.LOW)
                    addChange(context.internalChangeFactory.schedulingModeChange(rowId, false), ProbabilityError.LOW)
                })
            } else {
                // Other types only change the type and leave the milestone date and scheduling
                // mode as they are.
                context.internalChangeFactory
                        .typeChange(userAction.rowId, userAction.type)
                        .toResult(ProbabilityError.LOW)
            }
}
