/*
 * Builds row changes for a sprint, a value of an attribute spec, a resource, or a scheduling field
 * date. Each method suspends and returns a BarAttributeChange keyed by the given rowId.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.config.SchedulingField
import java.time.ZoneId
import java.time.ZonedDateTime

interface ExternalChangeFactory {
  suspend fun sprintChange(rowId: Long, sprintId: Long): BarAttributeChange
  /**
   * value is a string or null; ganttAttribute is passed along with the spec.
   */
  suspend fun fieldChange(rowId: Long, spec: AttributeSpec<*>, value: String?, ganttAttribute: GanttAttribute): BarAttributeChange
  suspend fun resourceChange(rowId: Long, resourceId: String): BarAttributeChange
  /**
   * dateTime may be null; resourceZone is supplied separately from any zone the date carries.
   */
  suspend fun schedulingFieldChange(rowId: Long, schedulingField: SchedulingField, dateTime: ZonedDateTime?, resourceZone: ZoneId, ganttAttribute: GanttAttribute): BarAttributeChange
}
