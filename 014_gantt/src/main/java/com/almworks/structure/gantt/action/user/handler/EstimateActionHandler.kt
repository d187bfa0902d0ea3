/*
 * Applies a user's new estimate to a row. The row's estimation settings and the context's
 * structure id go to the estimate update service, which builds the data changes. Once the result
 * is valid, it also gets the row's unignore conflict change if one exists.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.EstimateChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.action.user.service.EstimateUpdateService
import com.almworks.structure.gantt.services.Result

class EstimateActionHandler(private val estimateUpdateService: EstimateUpdateService) : UserActionHandler<EstimateChangeAction> {
    override val actionType = EstimateChangeAction::class
    override suspend fun handle(userAction: EstimateChangeAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val (rowId, newEstimate) = userAction
        val settings= context.config.getEstimationSettings(rowId)
        val structureId = context.structureId
        val result = estimateUpdateService.createEstimateDataChanges(rowId, structureId, newEstimate, settings, context)
        // Stop on an invalid result, so the unignore change is only attached to a valid update.
        if (!result.isValid) return result
        // Attach the row's unignore change, if any, to the update
        val unignoreChange = context.conflictChangeFactory.unignore(rowId)
        if (unignoreChange != null) {
            // A valid result with no update inside skips the unignore change.
            result.result?.addChange(unignoreChange)
        }
        return result
    }
}
