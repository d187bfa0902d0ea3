package com.almworks.structure.gantt.calendar.index

import com.almworks.structure.gantt.calendar.CustomDaySchedule
import com.almworks.structure.gantt.calendar.DaySchedule
import com.almworks.structure.gantt.calendar.TimeRange
import com.almworks.structure.gantt.calendar.WeekDaySchedule
import com.almworks.structure.gantt.calendar.WorkCalendar
import java.time.DayOfWeek

/**
 * Every hour of every day is working time; named after the calendar it stands in for. All such
 * calendars are alike, so they share one id (and one index per zone).
 */
class FullDayCalendar(source: WorkCalendar) : WorkCalendar {
    /**
     * The shared id makes every full-day calendar equal to id-keyed lookups, whatever calendar it
     * came from.
     */
    override val id: Long = FULL_DAY_CALENDAR_ID
    override val name: String = source.name
    override val description: String? = source.description
    override val schedule: Collection<WeekDaySchedule<TimeRange>> =
        DayOfWeek.values().map { WeekDaySchedule(it, DaySchedule.single(TimeRange.FULL_DAY)) }
    /**
     * The source calendar's dated days are not carried over.
     */
    override val exceptions: Collection<CustomDaySchedule<TimeRange>> = emptyList()

    companion object {
        const val FULL_DAY_CALENDAR_ID = -1L
    }
}
