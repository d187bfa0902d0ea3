/*
 * Applies a change to one planning-task field and returns the reverse change. handle maps the row
 * to its planning task id and reads the field's current value from the task. It then writes the
 * new value through the update builder. The rollback it builds carries the old value, which may be
 * null.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.issue.CustomFieldManager

abstract class AbstractPlanningTaskChangeHandler<D, T: PlanningTaskChange<D>>(
        private val planningTaskManager: PlanningTaskManager,
        private val rowManager: RowManager,
        private val customFieldManager: CustomFieldManager)
    : AbstractChangeHandler<T>() {
    abstract fun createRollbackAction(rowId: Long, field: PlanningTaskField<D>, value: D?): T

    override suspend fun handle(change: T, context: AttributeChangeContext<AppliedEffectBatch>): Result<T> {
        val planningTaskId = rowManager.getRow(change.rowId).itemId.longId
        val builder = planningTaskManager.getUpdateBuilder(planningTaskId)
        // The builder is fetched before the existence check; if the task is missing, the handler
        // fails with UPDATE_FAILURE and update is never called.
        val task = planningTaskManager.getPlanningTask(planningTaskId) ?: return notPlanningTask()
        // The old value is read before updateValue runs, so the rollback restores what the task
        // held before this change.
        val prev = change.field.getValue(task)
        change.field.updateValue(builder, change.value)
        builder.update()
        return Result.success(createRollbackAction(change.rowId, change.field, prev))
    }

    private fun <T> notPlanningTask(): Result<T> = fail(Result.ErrorType.UPDATE_FAILURE, "There is no such planning task")

}
