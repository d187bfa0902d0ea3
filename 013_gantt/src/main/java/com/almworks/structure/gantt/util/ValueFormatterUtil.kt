/*
 * Turns raw values holding epoch milliseconds into display text, either as a duration through the
 * Gantt duration helper or as a date through Jira's formatter.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.services.GanttDurationHelper
import com.atlassian.jira.datetime.DateTimeFormatter
import java.time.Duration
import java.util.Date

internal object ValueFormatterUtil {
    fun formatDuration(durationHelper: GanttDurationHelper, value: Any): String =
            durationHelper.formatDuration(Duration.ofMillis(value as Long))

    fun formatDate(dateTimeFormatter: DateTimeFormatter, value: Any): String =
            dateTimeFormatter.format(Date(value as Long))
}
