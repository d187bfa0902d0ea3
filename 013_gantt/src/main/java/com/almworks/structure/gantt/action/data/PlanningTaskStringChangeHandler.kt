/*
 * Handles String planning-task fields by binding AbstractPlanningTaskChangeHandler to
 * PlanningTaskStringChange. It declares that class as the change type and creates rollback changes
 * of it.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.atlassian.jira.issue.CustomFieldManager
import kotlin.reflect.KClass

internal class PlanningTaskStringChangeHandler(
        planningTaskManager: PlanningTaskManager,
        rowManager: RowManager,
        customFieldManager: CustomFieldManager
) : AbstractPlanningTaskChangeHandler<String, PlanningTaskStringChange>(
        planningTaskManager,
        rowManager,
        customFieldManager
) {

    /**
     * Same class as the second type argument of the base class.
     */
    override val changeType: KClass<PlanningTaskStringChange> = PlanningTaskStringChange::class

    /**
     * A null value yields a change whose value is null.
     */
    override fun createRollbackAction(rowId: Long, field: PlanningTaskField<String>, value: String?) =
            PlanningTaskStringChange(rowId, field, value)
}
