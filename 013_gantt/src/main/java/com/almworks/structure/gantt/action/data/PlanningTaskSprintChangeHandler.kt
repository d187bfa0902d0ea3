/*
 * Plugs Sprint values into AbstractPlanningTaskChangeHandler. The subclass declares
 * PlanningTaskSprintChange as its change class and builds rollback changes of that class from a
 * row id, field and value.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.agile.Sprint
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.atlassian.jira.issue.CustomFieldManager
import kotlin.reflect.KClass

/**
 * Handles PlanningTaskSprintChange for Sprint fields.
 */
internal class PlanningTaskSprintChangeHandler(
        planningTaskManager: PlanningTaskManager,
        rowManager: RowManager,
        customFieldManager: CustomFieldManager
) : AbstractPlanningTaskChangeHandler<Sprint, PlanningTaskSprintChange>(
        planningTaskManager,
        rowManager,
        customFieldManager
) {

    /**
     * Class reference for the accepted change type; it agrees with the second type argument given
     * to the base class.
     */
    override val changeType: KClass<PlanningTaskSprintChange> = PlanningTaskSprintChange::class

    /**
     * Wraps the row id, field and possibly null Sprint into a new PlanningTaskSprintChange.
     */
    override fun createRollbackAction(rowId: Long, field: PlanningTaskField<Sprint>, value: Sprint?) =
            PlanningTaskSprintChange(rowId, field, value)
}
