/*
 * Converts text fields by delegating parsing and formatting to GanttDurationHelper. The two parse
 * calls differ only in the default passed and in the third argument, false versus true.
 */
package com.almworks.structure.gantt.estimate.converter

import com.almworks.structure.gantt.services.GanttDurationHelper
import java.time.Duration

class TextFieldDurationConverter(
        private val ganttDurationHelper: GanttDurationHelper
) : CustomFieldDurationConverter<String> {

    override fun fromFieldValue(value: String?, defaultValue: Duration?) =
            ganttDurationHelper.parseDuration(value, defaultValue, false)

    override fun fromFieldValueUnsafe(value: String): Duration? =
            ganttDurationHelper.parseDuration(value, null, true)

    override fun toFieldValue(duration: Duration?): String =
            when {
                // Null becomes an empty string and zero becomes "0", bypassing the helper's
                // formatting.
                duration == null -> ""
                duration.isZero -> "0"
                else -> ganttDurationHelper.formatDuration(duration)
            }

    /**
     * The display string is the same as the stored field text.
     */
    override fun toFieldValueAsString(duration: Duration?): String = toFieldValue(duration)
}
