/*
 * Turns a field name and a possibly null value into a Set or Clear description. Subclasses decide
 * how a non-null value becomes text: plain toString, a duration through GanttDurationHelper, or a
 * date through Jira's DateTimeFormatter.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.util.ValueFormatterUtil
import com.atlassian.jira.datetime.DateTimeFormatter

sealed class InternalFieldUpdateFormatter {
    abstract fun formatInternal(value: Any): String

    /**
     * A null value always yields Clear, so formatInternal is reached only with non-null values.
     */
    fun format(fieldName: String, value: Any?): InternalFieldUpdateDescription {
        return if (value != null) InternalFieldUpdateDescription.Set(fieldName, formatInternal(value)) else InternalFieldUpdateDescription.Clear(fieldName)
    }

    object TextInternalFieldUpdateFormatter : InternalFieldUpdateFormatter() {
        override fun formatInternal(value: Any) = value.toString()
    }

    class DurationInternalFieldUpdateFormatter(val durationHelper: GanttDurationHelper) : InternalFieldUpdateFormatter() {
        override fun formatInternal(value: Any) = ValueFormatterUtil.formatDuration(durationHelper, value)
    }

    /**
     * The DateTimeFormatter is resolved only when the first date is formatted, and later calls
     * reuse it.
     */
    class DateInternalFieldUpdateFormatter(val dateTimeFormatter: Lazy<DateTimeFormatter>) : InternalFieldUpdateFormatter() {
        override fun formatInternal(value: Any) = ValueFormatterUtil.formatDate(dateTimeFormatter.value, value)
    }
}
