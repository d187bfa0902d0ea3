/*
 * Bar change setting a row's scheduling field to a zoned date-time or null; the resource zone is
 * carried separately from the value's own zone, with a GanttAttribute.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.config.SchedulingField
import java.time.ZoneId
import java.time.ZonedDateTime

data class SetJiraSchedulingFieldChange(
    override val rowId: Long,
    val schedulingField: SchedulingField,
    val dateTime: ZonedDateTime?,
    val resourceZoneId: ZoneId,
    val ganttAttribute: GanttAttribute
) :
    BarAttributeChange
