package com.almworks.structure.gantt.calendar

import java.time.DayOfWeek

/**
 * A work calendar: the working hours of each day of the week ([schedule]), and the dated days that
 * differ from them ([exceptions]).
 */
interface WorkCalendar {
    val id: Long
    val name: String
    val description: String?
    val schedule: Collection<WeekDaySchedule<TimeRange>>
    /**
     * The week is built from schedule alone, in DayOfWeek order. A weekday listed twice takes its
     * first entry, and a missing one gets an empty schedule.
     */
    val exceptions: Collection<CustomDaySchedule<TimeRange>>

    /** The schedules of the seven days of the week, Monday first; a day not in [schedule] has no working hours. */
    val week: List<DaySchedule<TimeRange>>
        get() = DayOfWeek.values().map { day ->
            schedule.firstOrNull { it.weekDay == day }?.schedule ?: DaySchedule.emptySchedule()
        }
}
