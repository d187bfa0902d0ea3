package com.almworks.structure.gantt.calendar

import com.almworks.structure.gantt.calendar.index.ScheduleException
import com.almworks.structure.gantt.calendar.index.ScheduleExceptionSeverity
import java.time.ZonedDateTime

/**
 * A work calendar with no working time at all between two moments: no week day has working hours and no
 * dated exception in the range has any.
 */
class EmptyWorkCalendarException(calendarId: String, start: ZonedDateTime, finish: ZonedDateTime) :
    ScheduleException("Calendar $calendarId has no working time between $start and $finish", ScheduleExceptionSeverity.WARNING)
