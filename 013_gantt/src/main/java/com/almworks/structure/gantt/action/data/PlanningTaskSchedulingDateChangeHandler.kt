/*
 * Specialises AbstractPlanningTaskChangeHandler for LocalDate scheduling values. The subclass only
 * names the change class it accepts and builds rollback changes from a row id, field and value.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.atlassian.jira.issue.CustomFieldManager
import java.time.LocalDate

internal class PlanningTaskSchedulingDateChangeHandler(
        planningTaskManager: PlanningTaskManager,
        rowManager: RowManager,
        customFieldManager: CustomFieldManager
) : AbstractPlanningTaskChangeHandler<LocalDate, PlanningSchedulingDateTaskChange>(
        planningTaskManager,
        rowManager,
        customFieldManager
) {

    /**
     * Inferred as KClass<PlanningSchedulingDateTaskChange>, matching the base class's second type
     * argument.
     */
    override val changeType = PlanningSchedulingDateTaskChange::class

    /**
     * A null value is passed unchanged into the rollback change.
     */
    override fun createRollbackAction(rowId: Long, field: PlanningTaskField<LocalDate>, value: LocalDate?) =
            PlanningSchedulingDateTaskChange(rowId, field, value)
}
