/*
 * Handles PlanningTaskNumberChange by reusing the generic field handling of
 * AbstractPlanningTaskChangeHandler for Double values. Only the change class and the way the undo
 * change is built are supplied here.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.atlassian.jira.issue.CustomFieldManager

internal class PlanningTaskNumberChangeHandler(
    planningTaskManager: PlanningTaskManager,
    rowManager: RowManager,
    customFieldManager: CustomFieldManager,
) : AbstractPlanningTaskChangeHandler<Double, PlanningTaskNumberChange>(planningTaskManager, rowManager, customFieldManager) {

    override val changeType = PlanningTaskNumberChange::class

    /**
     * The undo change keeps the same row and field, so applying it goes back through this handler.
     */
    override fun createRollbackAction(rowId: Long, field: PlanningTaskField<Double>, value: Double?): PlanningTaskNumberChange {
        return PlanningTaskNumberChange(rowId, field, value)
    }

}
