/*
 * One change of a Sprint field on a row's planning task; the value may be null.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.agile.Sprint

internal data class PlanningTaskSprintChange(
        override val rowId: Long,
        override val field: PlanningTaskField<Sprint>,
        override val value: Sprint?
): PlanningTaskChange<Sprint>
