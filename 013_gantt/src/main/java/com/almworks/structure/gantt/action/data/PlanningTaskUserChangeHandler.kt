/*
 * Handles user fields by binding AbstractPlanningTaskChangeHandler to ApplicationUser values
 * carried by PlanningResourceTaskChange. It declares that change class and builds rollback changes
 * of it from a row id, field and user.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.user.ApplicationUser

class PlanningTaskUserChangeHandler(
        planningTaskManager: PlanningTaskManager,
        rowManager: RowManager,
        customFieldManager: CustomFieldManager
) : AbstractPlanningTaskChangeHandler<ApplicationUser, PlanningResourceTaskChange>(
        planningTaskManager,
        rowManager,
        customFieldManager
) {
    /**
     * Inferred as KClass<PlanningResourceTaskChange>, the same class that createRollbackAction
     * returns.
     */
    override val changeType = PlanningResourceTaskChange::class

    override fun createRollbackAction(
        rowId: Long,
        field: PlanningTaskField<ApplicationUser>,
        value: ApplicationUser?
    ): PlanningResourceTaskChange {
        // The user may be null and is passed on as given.
        return PlanningResourceTaskChange(rowId, field, value)
    }
}
