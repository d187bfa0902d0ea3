/*
 * Applies a user's duration change to a row. The row's estimation settings are read from the
 * context config, and the duration update service builds the update. A valid update also carries
 * the row's unignore conflict change when the conflict factory supplies one.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.DurationChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.action.user.service.DurationUpdateService
import com.almworks.structure.gantt.services.Result

class DurationActionHandler(private val durationUpdateService: DurationUpdateService) : UserActionHandler<DurationChangeAction> {
    override val actionType = DurationChangeAction::class
    override suspend fun handle(userAction: DurationChangeAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val (rowId, duration) = userAction
        val estimationSettings= context.config.getEstimationSettings(userAction.rowId)
        val result = durationUpdateService.updateDuration(rowId, duration, estimationSettings, context)
        // An invalid result is returned as is, so a failed update never gets the unignore change.
        if (!result.isValid) return result
        // Attach the row's unignore change, if any, to the update
        val unignoreChange = context.conflictChangeFactory.unignore(rowId)
        if (unignoreChange != null) {
            // If the valid result holds no update, the unignore change is silently dropped.
            result.result?.addChange(unignoreChange)
        }
        return result
    }
}
