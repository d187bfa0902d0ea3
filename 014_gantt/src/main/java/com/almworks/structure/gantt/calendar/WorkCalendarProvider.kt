/*
 * Looks up work calendars by id, falling back to the built-in fallbackCalendar.
 */
package com.almworks.structure.gantt.calendar

import com.atlassian.annotations.PublicSpi

@PublicSpi
interface WorkCalendarProvider {
  fun getCalendar(calendarId: Long): WorkCalendar?
  fun getCalendarOrFallback(calendarId: Long): WorkCalendar {
    // Non-positive ids skip the lookup.
    return if (calendarId <= 0 ) fallbackCalendar
    else getCalendar(calendarId) ?: fallbackCalendar
  }
}
