package com.almworks.structure.gantt.calendar

import java.time.Duration
import java.time.LocalTime

/**
 * Working hours within a day, from [start] to [finish]. A finish at midnight after a start at
 * midnight is the whole day ([FULL_DAY]).
 */
data class TimeRange(val start: LocalTime, val finish: LocalTime) {
    val isFullDay: Boolean
        get() = start == LocalTime.MIDNIGHT && finish == LocalTime.MIDNIGHT

    val duration: Duration
        get() = if (isFullDay) Duration.ofDays(1) else Duration.between(start, finish)

    companion object {
        @JvmField
        val FULL_DAY = TimeRange(LocalTime.MIDNIGHT, LocalTime.MIDNIGHT)
    }
}
