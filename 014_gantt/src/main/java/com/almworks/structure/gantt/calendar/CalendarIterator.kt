package com.almworks.structure.gantt.calendar

import com.almworks.structure.gantt.graph.Direction
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlin.math.abs

private val MAX_ITERATING_SECONDS = TimeUnit.DAYS.toSeconds(WorkCalendarIterator.MAX_ITERATING_DAYS)

/**
 * The working ranges of a calendar day after day, from the day of [date] on (all ranges of that day), in
 * [direction]; up to the day of [limit] if one is given. A calendar without working time ends the
 * iteration after about a thousand years, the limit of [WorkCalendarIterator].
 */
class CalendarIterator<T> @JvmOverloads constructor(
    private val calendar: Calendar<T>,
    date: ZonedDateTime,
    private val direction: Direction,
    private val limit: ZonedDateTime? = null
) : Iterator<T> {
    private val startSecond = date.toEpochSecond()
    private var day = date
    // Every range of the first day is given, whatever the time of date.
    private var dayIterator = calendar.get(day).iterator(direction)

    override fun hasNext(): Boolean {
        while (!dayIterator.hasNext()) {
            val next = if (direction == Direction.FORWARD) day.plusDays(1) else day.minusDays(1)
            if (limit != null) {
                // The limit is taken in the zone of the day stepped to, so the compare is by
                // calendar date. The limit's own day is still walked.
                val limitDay = limit.withZoneSameInstant(next.zone).toLocalDate()
                val nextDay = next.toLocalDate()
                if (if (direction == Direction.FORWARD) nextDay.isAfter(limitDay) else nextDay.isBefore(limitDay)) return false
            }
            // Measured from the starting moment in either direction. This stops a calendar with no
            // working time from looping forever.
            if (abs(next.toEpochSecond() - startSecond) > MAX_ITERATING_SECONDS) return false
            day = next
            dayIterator = calendar.get(day).iterator(direction)
        }
        return true
    }

    override fun next(): T {
        checkHasNext()
        return dayIterator.next()
    }

    /** Fails when the calendar has no more working ranges. */
    fun checkHasNext() {
        if (!hasNext()) throw WorkCalendarIteratingException("No working time in calendar ${calendar.id} from the day of $day")
    }
}
