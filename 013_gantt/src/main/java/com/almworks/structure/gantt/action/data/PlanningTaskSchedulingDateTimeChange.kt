/*
 * One change of a java.util.Date field on a row's planning task; the value may be null.
 */
package com.almworks.structure.gantt.action.data

import java.util.Date

internal data class PlanningTaskSchedulingDateTimeChange(
        override val rowId: Long,
        override val field: PlanningTaskField<Date>,
        override val value: Date?
) : PlanningTaskChange<Date>
