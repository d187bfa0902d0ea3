/*
 * Defines the built-in fallback calendar used when no calendar id resolves: Monday to Friday,
 * 09:00 to 17:00 each day, with no extra working days.
 */
@file:JvmName("WorkCalendarProviderKt")

package com.almworks.structure.gantt.calendar

import java.time.DayOfWeek
import java.time.LocalTime

private val fallbackWorkingHours = TimeRange(LocalTime.of(9, 0), LocalTime.of(17, 0))

/**
 * Id 0 matches the non-positive ids that getCalendarOrFallback sends here.
 */
internal val fallbackCalendar: WorkCalendar = WorkCalendarImpl(
  id = 0,
  name = "Fallback 40hrs",
  description = null,
  weeklySchedule = listOf(
    WeekDaySchedule(DayOfWeek.MONDAY, DaySchedule.single(fallbackWorkingHours)),
    WeekDaySchedule(DayOfWeek.TUESDAY, DaySchedule.single(fallbackWorkingHours)),
    WeekDaySchedule(DayOfWeek.WEDNESDAY, DaySchedule.single(fallbackWorkingHours)),
    WeekDaySchedule(DayOfWeek.THURSDAY, DaySchedule.single(fallbackWorkingHours)),
    WeekDaySchedule(DayOfWeek.FRIDAY, DaySchedule.single(fallbackWorkingHours))
  ),
  extraWorkingDays = emptyList(),
  changedBy = null
)
