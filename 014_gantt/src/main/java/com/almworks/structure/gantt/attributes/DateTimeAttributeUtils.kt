/*
 * Date-time helpers: an HTML template whose three %s slots take a title, a datetime value and the
 * visible text, plus a midnight adjustment.
 */
package com.almworks.structure.gantt.attributes

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

const val HTML_TEMPLATE = "<span title=\"%s\"><time datetime=\"%s\">%s</time></span>"

internal fun getPrevDayIfDayStart(viewZone: ZoneId, timestamp: Long): Long {
    val moment = Instant.ofEpochMilli(timestamp).atZone(viewZone)
    // A timestamp at exact local midnight becomes the previous day's 23:59:59 in viewZone, since
    // toEpochSecond drops the fraction; other timestamps pass through unchanged.
    return if (moment.toLocalDate().atStartOfDay().isEqual(moment.toLocalDateTime())) {
        var prevDay = moment.minusDays(1).toLocalDate()
        if (prevDay.isEqual(moment.toLocalDate()))
            prevDay = moment.minusDays(2).toLocalDate()
        val endOfPrevDay = prevDay.atTime(LocalTime.MAX)
        endOfPrevDay.toEpochSecond(viewZone.rules.getOffset(endOfPrevDay)) * 1000
    } else {
        timestamp
    }
}
