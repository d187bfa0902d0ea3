/*
 * A request to set one Double-valued planning-task field on a row; the value may be null.
 */
package com.almworks.structure.gantt.action.data

internal data class PlanningTaskNumberChange(
    override val rowId: Long,
    override val field: PlanningTaskField<Double>,
    override val value: Double?
) : PlanningTaskChange<Double>
