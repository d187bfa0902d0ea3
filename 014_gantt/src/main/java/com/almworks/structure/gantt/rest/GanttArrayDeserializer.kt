/*
 * Rebuilds hidden or regular Gantt bars from positional arrays and returns Left for a hidden bar
 * and Right for a regular one. A regular bar takes its type, id, times, conflicts, assignment and
 * two more values from fixed indices, and every other builder argument is a constant. Time slots
 * hold decimal date-time ids that wallTimeToTimestamp and parseClockId turn into UTC epoch
 * milliseconds.
 */
package com.almworks.structure.gantt.rest

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.GanttBarBuilder
import com.almworks.structure.gantt.HiddenBar
import com.almworks.structure.gantt.HidingReason
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.scheduling.SchedulingConflict
import com.almworks.structure.gantt.util.Either
import com.almworks.structure.gantt.util.left
import com.almworks.structure.gantt.util.right
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.floor

// The first element selects the bar kind: 0 is a hidden bar, 1 is a regular bar
fun Array<Any?>.bar(): Either<HiddenBar, GanttBar> {
    val values = this
    // Any kind other than 0 or 1 throws IllegalArgumentException, and an element of the wrong type
    // throws ClassCastException.
    return when ((values[0] as Number).toInt()) {
        // Index 1 is a Long id and index 2 the name of a HidingReason constant.
        0 -> left(HiddenBar(
                values[1] as Long,
                values[2].let { it as String }.let { HidingReason.valueOf(it) }))
        1 -> {
            // Index 13 holds conflict arrays, deduplicated in order by LinkedHashSet; index 14 is
            // an optional map from identity text to units truncated to Int; index 4 is the BarType
            // name.
            val schedulingConflicts = (values[13] as List<List<*>>).mapTo(LinkedHashSet()) { parseConflict(it) }
            val resourceAssignment = (values[14] as Map<String, Number>?)?.entries?.associate { ItemIdentity.parse(it.key) to it.value.toLong().toInt() }
            val type = BarType.valueOf((values[4] as String))
            // Indices 1, 2, 3, 5 and 17 fill positional builder arguments, and 2 and 3 pass
            // through wallTimeToTimestamp.
            right(
                    GanttBarBuilder(type,
                            values[1] as Long,
                            wallTimeToTimestamp(values[2] as Long),
                            wallTimeToTimestamp(values[3] as Long),
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            values[5] as Long,
                            0,
                            0,
                            0.0,
                            0,
                            0,
                            0,
                            null,
                            null,
                            schedulingConflicts,
                            null,
                            LongSet.EMPTY,
                            resourceAssignment,
                            "security",
                            false,
                            true,
                            false,
                            0,
                            values[17] as Long,
                            0,
                            false,
                            false,
                            false,
                            false,
                            0,
                            0,
                            0
                    ).createGanttBar()
            )
        }
        else -> throw IllegalArgumentException("type ${values[0]} is not supported")
    }
}

/**
 * The conflict array holds a type name, a date-time id, two longs and a flag that is true only for
 * exactly 1.
 */
private fun parseConflict(conflict: List<*>): SchedulingConflict =
        SchedulingConflict(
                ConflictType.valueOf(conflict[0] as String),
                utcMillis(conflict[1] as Long),
                conflict[2] as Long,
                conflict[3] as Long,
                conflict[4] as Long == 1L
        )

/**
 * Throws NullPointerException when CalendarUtils returns null for the id.
 */
private fun utcMillis(dateTimeId: Long): Long =
        CalendarUtils.toLocalDateTime(dateTimeId)!!.atOffset(ZoneOffset.UTC).toInstant().toEpochMilli()

// dateTimeId is a decimal yyyyMMddHHmmss value interpreted in UTC
private fun wallTimeToTimestamp(dateTimeId: Long): Long {
    // Dividing by one million splits off the six HHmmss digits, e.g. an id ending in 093005 leaves
    // timeId 93005.
    val dateId = floor(dateTimeId / timeIdMultiplier).toLong()
    val timeId = dateTimeId - dateId * timeIdMultiplier
    val date = parseClockId(dateId)
    val time = parseClockId(timeId.toLong())
    // Out-of-range parts, such as month 13 or minute 60, throw DateTimeException.
    return ZonedDateTime.of(
                LocalDate.of(date[0], date[1], date[2]),
                LocalTime.of(time[0], time[1], time[2]),
                zoneUtc)
            .toInstant().toEpochMilli()
}

// Splits a decimal value of the form XXXXYYZZ into [XXXX, YY, ZZ]
private fun parseClockId(clockId: Long): List<Int> {
    // For example, 93005 gives major 9, minor floor(3005 / 100) = 30 and precise 5, so 9:30:05.
    val major = floor(clockId / 10000.0).toInt()
    val minor = floor((clockId - major * 10000) / 100.0).toInt()
    val precise = clockId - major * 10000 - minor * 100
    return listOf(major, minor, precise.toInt())
}

private val zoneUtc = ZoneId.of("UTC")
/**
 * One million, the factor that separates the date digits from the six time digits.
 */
private const val timeIdMultiplier = 1000000.0
