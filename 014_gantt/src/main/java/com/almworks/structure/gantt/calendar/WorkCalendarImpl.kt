package com.almworks.structure.gantt.calendar

/**
 * A work calendar as it is defined: its week and its extra (or removed) working days; [changedBy] is
 * the key of the user who last changed it, if known.
 */
data class WorkCalendarImpl(
    override val id: Long,
    override val name: String,
    override val description: String?,
    val weeklySchedule: List<WeekDaySchedule<TimeRange>>,
    val extraWorkingDays: List<CustomDaySchedule<TimeRange>>,
    val changedBy: String?
) : WorkCalendar {
    /**
     * The stored lists are handed out as they are.
     */
    override val schedule: Collection<WeekDaySchedule<TimeRange>>
        get() = weeklySchedule

    /**
     * A dated day replaces its week day's schedule, so an "extra working day" may also remove
     * hours.
     */
    override val exceptions: Collection<CustomDaySchedule<TimeRange>>
        get() = extraWorkingDays
}
