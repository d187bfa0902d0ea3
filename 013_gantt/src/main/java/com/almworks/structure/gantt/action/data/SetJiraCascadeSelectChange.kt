/*
 * Bar change setting a cascading select on a row by option id, which may be null, together with a
 * GanttAttribute.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.action.GanttAttribute

data class SetJiraCascadeSelectChange(
    override val rowId: Long,
    val spec: AttributeSpec<*>,
    val optionId: Long?,
    val ganttAttribute: GanttAttribute
) : BarAttributeChange
