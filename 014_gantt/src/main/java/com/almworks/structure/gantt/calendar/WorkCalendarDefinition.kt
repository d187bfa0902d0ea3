package com.almworks.structure.gantt.calendar

import com.fasterxml.jackson.annotation.JsonIgnore
import java.time.DayOfWeek
import java.time.LocalTime

/**
 * A work calendar's definition as it is stored (JSON): the days of the week, Monday first, each with its working
 * time ranges, and the dated days that differ from the week. Times are time ids (HHmmss, 0 is midnight), dates are
 * date ids (yyyyMMdd), as [CalendarUtils] writes them.
 */
class WorkCalendarDefinition {
    /**
     * Only the first seven days are read, Monday first; a shorter list gives a shorter week
     * schedule.
     */
    var weekDays: List<Day> = emptyList()
    /**
     * Null reads as no dated days.
     */
    var exceptions: List<DatedDay>? = null

    class Day {
        var timeRanges: List<Range> = emptyList()
    }

    class DatedDay {
        var date: Int = 0
        var timeRanges: List<Range> = emptyList()
    }

    class Range {
        var startTimeId: Int = 0
        var finishTimeId: Int = 0

        fun toTimeRange(): TimeRange = TimeRange(time(startTimeId), time(finishTimeId))

        /**
         * Where CalendarUtils gives no time, the edge is midnight. As a finish, midnight ends the
         * day.
         */
        private fun time(timeId: Int): LocalTime = CalendarUtils.toLocalTime(timeId) ?: LocalTime.MIDNIGHT
    }

    /** The week's schedules; a time id that is no time fails here ([CalendarUtils.InvalidTimeIdException]). */
    @get:JsonIgnore
    val schedule: List<WeekDaySchedule<TimeRange>>
        get() = weekDays.take(7).mapIndexed { i, day ->
            WeekDaySchedule(DayOfWeek.of(i + 1), DaySchedule(day.timeRanges.map { it.toTimeRange() }))
        }

    /** The dated days; a date id that is no date fails here ([CalendarUtils.InvalidDateIdException]). */
    @get:JsonIgnore
    val customDays: List<CustomDaySchedule<TimeRange>>
        get() = exceptions.orEmpty().map { day ->
            CustomDaySchedule(CalendarUtils.toLocalDate(day.date) ?: throw CalendarUtils.InvalidDateIdException(day.date, null),
                day.timeRanges.map { it.toTimeRange() })
        }
}
