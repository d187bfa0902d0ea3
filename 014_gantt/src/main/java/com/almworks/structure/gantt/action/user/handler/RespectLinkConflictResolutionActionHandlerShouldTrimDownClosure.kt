package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.calendar.ZonedDateTimeRange
import java.time.ZonedDateTime
import java.util.function.Function

/**
 * Accepts ranges whose start local time is not before the local time of [zonedStart].
 */
internal class RespectLinkConflictResolutionActionHandlerShouldTrimDownClosure(
    private val zonedStart: ZonedDateTime
) : Function<ZonedDateTimeRange, Boolean> {

    /**
     * Compares wall-clock times only and ignores dates and zones, so a range at 09:00 on any day
     * passes when zonedStart is 09:00; equal times are accepted.
     */
    override fun apply(range: ZonedDateTimeRange) = !range.start.toLocalTime().isBefore(zonedStart.toLocalTime())

}
