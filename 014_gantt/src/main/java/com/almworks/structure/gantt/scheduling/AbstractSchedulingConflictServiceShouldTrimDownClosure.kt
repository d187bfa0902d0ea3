package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.calendar.ZonedDateTimeRange
import java.time.ZonedDateTime
import java.util.function.Function

// Accepts ranges whose start time of day is not before the time of day of zonedStart
internal class AbstractSchedulingConflictServiceShouldTrimDownClosure(
    private val zonedStart: ZonedDateTime
) : Function<ZonedDateTimeRange, Boolean> {
    override fun apply(t: ZonedDateTimeRange): Boolean {
        // Only time of day is compared, so the dates are ignored; a start equal to zonedStart's
        // time is accepted.
        return !(t.start.toLocalTime().isBefore(zonedStart.toLocalTime()))
    }
}
