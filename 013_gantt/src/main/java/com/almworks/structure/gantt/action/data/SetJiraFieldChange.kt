/*
 * Bar change setting the field given by an attribute spec on a row to a string or null, with a
 * GanttAttribute.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.action.GanttAttribute

data class SetJiraFieldChange(
    override val rowId: Long,
    val spec: AttributeSpec<*>,
    val value: String?,
    val ganttAttribute: GanttAttribute
) : BarAttributeChange
