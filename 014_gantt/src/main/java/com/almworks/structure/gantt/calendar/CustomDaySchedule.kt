package com.almworks.structure.gantt.calendar

import java.time.LocalDate

/** The schedule of one dated day that differs from the regular week: a day off or extra working hours. */
class CustomDaySchedule<T>(val date: LocalDate, ranges: List<T>) : DaySchedule<T>(ranges) {
    /**
     * Equal only with the same date. A plain DaySchedule with equal ranges is not equal, and the
     * hash includes the date to match.
     */
    override fun equals(other: Any?): Boolean = other is CustomDaySchedule<*> && other.date == date && other.ranges == ranges

    override fun hashCode(): Int = 31 * date.hashCode() + ranges.hashCode()
}
