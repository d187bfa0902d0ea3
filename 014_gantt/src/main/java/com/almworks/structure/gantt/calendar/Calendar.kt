package com.almworks.structure.gantt.calendar

import java.time.ZonedDateTime

/**
 * Working ranges day by day: [get] gives the ranges of the day of a date.
 */
interface Calendar<T> {
    /**
     * Named in the failure message when iteration finds no working time.
     */
    val id: String

    fun get(date: ZonedDateTime): DaySchedule<T>
}
