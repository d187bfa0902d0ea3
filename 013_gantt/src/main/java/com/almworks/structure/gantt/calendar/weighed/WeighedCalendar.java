/*
 * Maps a date-time to its weighed day schedule, and exposes an identifier string for the calendar.
 */
package com.almworks.structure.gantt.calendar.weighed;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

public interface WeighedCalendar {
  WeighedDaySchedule get(@NotNull ZonedDateTime date);

  String getId();
}
