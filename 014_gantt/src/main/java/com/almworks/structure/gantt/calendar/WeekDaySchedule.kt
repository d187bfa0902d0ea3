package com.almworks.structure.gantt.calendar

import java.time.DayOfWeek

/** The regular schedule of one day of the week. */
data class WeekDaySchedule<T>(val weekDay: DayOfWeek, val schedule: DaySchedule<T>)
