/*
 * Converts an integer start date to epoch milliseconds at local midnight in a zone, or to 0 when
 * it cannot be converted.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.calendar.CalendarUtils
import java.time.ZoneId

fun levelingStartTimestamp(startDate: Int, zoneId: ZoneId): Long {
  return CalendarUtils.toLocalDate(startDate)?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()
    ?: 0L
}
