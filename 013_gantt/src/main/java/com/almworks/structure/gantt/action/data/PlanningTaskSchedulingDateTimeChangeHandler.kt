/*
 * Date-time counterpart of the LocalDate scheduling handler: plugs java.util.Date values and
 * PlanningTaskSchedulingDateTimeChange into AbstractPlanningTaskChangeHandler. The base class
 * receives the accepted change class and a factory for rollback changes.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.jira.structure.api.row.RowManager
import com.atlassian.jira.issue.CustomFieldManager
import java.util.Date
import kotlin.reflect.KClass

/**
 * Handles PlanningTaskSchedulingDateTimeChange for Date fields.
 */
internal class PlanningTaskSchedulingDateTimeChangeHandler(
        planningTaskManager: PlanningTaskManager,
        rowManager: RowManager,
        customFieldManager: CustomFieldManager
) : AbstractPlanningTaskChangeHandler<Date, PlanningTaskSchedulingDateTimeChange>(
        planningTaskManager,
        rowManager,
        customFieldManager
) {

    /**
     * Class reference that ties this handler to PlanningTaskSchedulingDateTimeChange; it agrees
     * with the base class's second type argument.
     */
    override val changeType: KClass<PlanningTaskSchedulingDateTimeChange> = PlanningTaskSchedulingDateTimeChange::class

    /**
     * Builds a rollback as a change of the handled class; a null value stays null.
     */
    override fun createRollbackAction(rowId: Long, field: PlanningTaskField<Date>, value: Date?) =
            PlanningTaskSchedulingDateTimeChange(rowId, field, value)
}
