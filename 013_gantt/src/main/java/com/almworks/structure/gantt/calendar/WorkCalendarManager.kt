/*
 * Declares the operations for creating, updating, removing and looking up work calendars and their
 * beans, including parent and child links between calendars.
 */
package com.almworks.structure.gantt.calendar

import java.util.Optional

interface WorkCalendarManager {
    @Throws(InvalidCalendarException::class)
    fun createCalendar(name: String, description: String?, definition: String, parentCalendarId: Long): Long
    @Throws(InvalidCalendarException::class)
    fun updateCalendar(calendarId: Long, name: String, description: String?, definition: String, parentCalendarId: Long)
    fun removeCalendar(calendarId: Long)
    fun getChildren(calendarId: Long): Collection<WorkCalendarBean>
    fun getCalendarBean(calendarId: Long): WorkCalendarBean?
    fun getAllBeans(): Collection<WorkCalendarBean>
    /**
     * The Optional may be empty, so callers must handle the case where no id is returned.
     */
    fun getStandardCalendarId(): Optional<Long>
}
