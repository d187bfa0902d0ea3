/*
 * Gives Structure the list of stored calendars and builds a zone-bound GanttStructureCalendar on
 * demand for any id the calendar manager can resolve.
 */
package com.almworks.structure.gantt.calendar.provider

import com.almworks.jira.structure.api.calendar.Calendar
import com.almworks.jira.structure.api.calendar.CalendarInfo
import com.almworks.jira.structure.api.calendar.CalendarProvider
import com.almworks.structure.gantt.calendar.AOWorkCalendarManager
import com.atlassian.jira.timezone.TimeZoneManager

class GanttStructureCalendarProvider(private val calendarManager: AOWorkCalendarManager, private val tzManager: TimeZoneManager) :
    CalendarProvider {
    override fun getCalendarInfos(): List<CalendarInfo> {
        return calendarManager.allBeans.map { GanttCalendarInfo.of(it) }
    }

    override fun getCalendar(id: Long): Calendar? {
        // An id the manager cannot resolve yields null rather than an exception.
        val calendar = calendarManager.getCalendar(id) ?: return null
        // The zone is Jira's default time zone, read again on every call, and a new Calendar
        // object is created each time.
        return GanttStructureCalendar(calendar, tzManager.defaultTimezone.toZoneId())
    }
}
