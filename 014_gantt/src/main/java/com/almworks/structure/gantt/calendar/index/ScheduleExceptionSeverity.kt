/*
 * Severities of a schedule exception, mapped in order to info, warn and error logging.
 */
package com.almworks.structure.gantt.calendar.index

enum class ScheduleExceptionSeverity {
    INFO,
    WARNING,
    ERROR
}
