/*
 * Defines a schedule exception thrown while iterating a work calendar, defaulting to INFO severity
 * with no cause.
 */
package com.almworks.structure.gantt.calendar

import com.almworks.structure.gantt.calendar.index.ScheduleException
import com.almworks.structure.gantt.calendar.index.ScheduleExceptionSeverity

class WorkCalendarIteratingException(
  message: String,
  severity: ScheduleExceptionSeverity = ScheduleExceptionSeverity.INFO,
  source: Throwable? = null
) : ScheduleException(message, severity, source) {
  /**
   * Gives Java callers a message-only constructor.
   */
  constructor(message: String) : this(message, ScheduleExceptionSeverity.INFO, null)
}
