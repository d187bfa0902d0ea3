/*
 * Chart-wide settings that do not vary per slice. BaseSliceParams implements them by reading the
 * base slice's params.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.precision.Precision

import java.time.ZoneId

interface GlobalParams {
    val treatParentsAsGroups: Boolean
    val viewCalendarId: Long
    val resourceCapacity: Double
    val resourceTimeZone: ZoneId
    val resourceCalendarId: Long
    val precision: Precision
    val progressSpec: AttributeSpec<Number>?
}
