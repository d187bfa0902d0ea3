/*
 * Holds one requested attribute change for a row, with its spec, its nullable string value and its
 * target Gantt attribute.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.action.GanttAttribute

data class ChangeParams(
    val rowId: Long,
    val spec: AttributeSpec<*>,
    val value: String?,
    val ganttAttribute: GanttAttribute
)
