/*
 * Applies an estimate change to the planning task behind a row and returns the change that undoes
 * it. The row is resolved to its item, and the task's current estimates are read before anything
 * is written. The flagged estimates are then staged on the update builder and saved in a single
 * update() call.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.services.Result

internal class PlanningTaskOriginalAndRemainingEstimateChangeHandler(
    private val planningTaskManager: PlanningTaskManager,
    private val rowManager: RowManager,
) : AbstractChangeHandler<PlanningTaskOriginalAndRemainingEstimateChange>() {

    override val changeType = PlanningTaskOriginalAndRemainingEstimateChange::class

    override suspend fun handle(
        change: PlanningTaskOriginalAndRemainingEstimateChange,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<PlanningTaskOriginalAndRemainingEstimateChange> {
        val itemId = rowManager.getRow(change.rowId).itemId
        val builder = planningTaskManager.getUpdateBuilder(itemId.longId)
        // If the row's item has no planning task, the handler fails with UPDATE_FAILURE before
        // anything is written.
        val task = planningTaskManager.getPlanningTask(itemId.longId) ?: return notPlanningTask()

        val prevOriginalEstimate = task.originalEstimate
        val prevRemainingEstimate = task.remainingEstimate

        // When the task has no estimates at all and only the remaining estimate is being set, the
        // original estimate is also written, as 0. For example, both estimates null and a
        // remaining estimate of 3600 gives original 0 and remaining 3600.
        val actualChange = if (prevRemainingEstimate == null && prevOriginalEstimate == null && !change.hasOriginalEstimate && change.hasRemainingEstimate) {
            change.copy(
                hasOriginalEstimate = true,
                originalEstimate = 0,
            )
        } else change

        if (actualChange.hasOriginalEstimate) builder.setOriginalEstimate(actualChange.originalEstimate)
        if (actualChange.hasRemainingEstimate) builder.setRemainingEstimate(actualChange.remainingEstimate)
        builder.update()

        // The undo change sets both flags, so both previous values are written back, including
        // null ones, even if only one estimate changed.
        return Result.success(
            PlanningTaskOriginalAndRemainingEstimateChange(
                actualChange.rowId,
                hasOriginalEstimate = true,
                originalEstimate = prevOriginalEstimate,
                hasRemainingEstimate = true,
                remainingEstimate = prevRemainingEstimate
            )
        )
    }

    private fun <T> notPlanningTask(): Result<T> = fail(Result.ErrorType.UPDATE_FAILURE, "There is no such planning task")

}
