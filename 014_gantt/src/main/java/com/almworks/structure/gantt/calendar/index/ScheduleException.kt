/*
 * An exception for scheduling problems that carries a severity, INFO unless given, which the
 * reporting helpers use to choose the log level.
 */
package com.almworks.structure.gantt.calendar.index

import com.almworks.structure.gantt.exception.GanttRuntimeException

open class ScheduleException(
    message: String,
    val severity: ScheduleExceptionSeverity = ScheduleExceptionSeverity.INFO,
    source: Throwable? = null
) : GanttRuntimeException(message, source) {
    constructor(message: String) : this(message, ScheduleExceptionSeverity.INFO, null)
}
