/*
 * A bar attribute change that pairs a row id with a sprint id.
 */
package com.almworks.structure.gantt.action.data

data class JiraSprintChange(
    override val rowId: Long,
    val sprintId: Long
) : BarAttributeChange
