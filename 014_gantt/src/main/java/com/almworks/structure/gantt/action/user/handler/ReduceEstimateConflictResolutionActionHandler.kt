/*
 * Resolves a scheduling conflict on a row by applying the user's reduced estimate. The estimate
 * changes come from EstimateUpdateService using the row's estimation settings, and the row's
 * conflict ignore mark is then removed within the same update.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.ReduceEstimate
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.action.user.service.EstimateUpdateService
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

class ReduceEstimateConflictResolutionActionHandler(
  private val estimateUpdateService: EstimateUpdateService
) : UserActionHandler<ReduceEstimate> {

  override val actionType: KClass<ReduceEstimate> = ReduceEstimate::class

  override suspend fun handle(userAction: ReduceEstimate, context: UserActionContext<*, *>): Result<SequenceUpdate> {
    val (rowId, estimate) = userAction
    val structureId = context.structureId
    val estimationSettings = context.config.getEstimationSettings(rowId)

    val estimateUpdate = estimateUpdateService.createEstimateDataChanges(rowId, structureId, estimate, estimationSettings, context)

    // An invalid result is returned as is, so no un-ignore change is attached to a failed update.
    if (!estimateUpdate.isValid) return estimateUpdate

    // The un-ignore change is added only if the factory returns one and the result holds an
    // update.
    context.conflictChangeFactory.unignore(rowId)?.let { removeIgnore ->
      estimateUpdate.result?.addChange(removeIgnore)
    }

    return estimateUpdate
  }
}
