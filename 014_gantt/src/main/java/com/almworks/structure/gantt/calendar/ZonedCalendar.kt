package com.almworks.structure.gantt.calendar

import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * A work calendar taken in a time zone: the working hours of each day become moments in [zoneId].
 * A dated exception replaces the week day's schedule for its date.
 */
class ZonedCalendar(val source: WorkCalendar, val zoneId: ZoneId) : Calendar<ZonedDateTimeRange> {
    /**
     * Two zones of one calendar get different ids, e.g. calendar 5 in UTC is "5-UTC".
     */
    override val id: String
        get() = "${source.id}-${zoneId.id}"

    override fun get(date: ZonedDateTime): DaySchedule<ZonedDateTimeRange> {
        // The day is taken in this calendar's zone, so a moment given in another zone may fall on
        // a different date.
        val day = date.withZoneSameInstant(zoneId).toLocalDate()
        // The first exception for the date wins. The week is indexed by DayOfWeek ordinal, Monday
        // 0.
        val schedule: DaySchedule<TimeRange> = source.exceptions.firstOrNull { it.date == day }
            ?: source.week[day.dayOfWeek.ordinal]
        return DaySchedule(schedule.ranges.map { range ->
            // A range that finishes at midnight ends at the start of the next day.
            val finishDay = if (range.finish == LocalTime.MIDNIGHT) day.plusDays(1) else day
            ZonedDateTimeRange(ZonedDateTime.of(day, range.start, zoneId), ZonedDateTime.of(finishDay, range.finish, zoneId))
        })
    }
}
