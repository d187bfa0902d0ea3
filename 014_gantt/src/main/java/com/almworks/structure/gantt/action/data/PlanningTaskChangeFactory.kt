/*
 * Declares how planning edits to a row become BarAttributeChange values, with one method per kind
 * of field: scheduling dates, number and string attributes, user, sprint and estimates. Each
 * method is keyed by row id and takes a nullable value to write.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.SchedulingField

interface PlanningTaskChangeFactory {
    fun schedulingDateChange(rowId: Long, schedulingField: SchedulingField, valueToWrite: Long?): BarAttributeChange
    fun numberChange(rowId: Long, spec: AttributeSpec<Number>, valueToWrite: Double?): BarAttributeChange
    fun stringChange(rowId: Long, spec: AttributeSpec<String>, valueToWrite: String?): BarAttributeChange
    fun userChange(rowId: Long, resource: String?): BarAttributeChange
    fun sprintIdChange(rowId: Long, sprintId: Long?): BarAttributeChange
    /**
     * Each flag is separate from its nullable value, so a null value alone does not say whether
     * that estimate changes.
     */
    fun originalAndRemainingEstimateChange(
        rowId: Long,
        hasOriginalEstimateChange: Boolean, originalEstimateChange: Long?,
        hasRemainingEstimateChange: Boolean, remainingEstimateChange: Long?
    ): BarAttributeChange
}
