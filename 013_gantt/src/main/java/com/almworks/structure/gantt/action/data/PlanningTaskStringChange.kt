/*
 * One change of a String field on a row's planning task; the value may be null.
 */
package com.almworks.structure.gantt.action.data

internal data class PlanningTaskStringChange(
        override val rowId: Long,
        override val field: PlanningTaskField<String>,
        override val value: String?
) : PlanningTaskChange<String>
