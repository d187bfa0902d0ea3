package com.almworks.structure.gantt.calendar.index;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * Stands for a calendar whose index could not be built: every question about its working time fails
 * with a {@link ScheduleException}, so that the caller falls back to another calendar.
 */
public class InvalidCalendarIndex implements WorkCalendarIndex {
  private final String myCalendarId;
  private final ZoneId myZoneId;

  public InvalidCalendarIndex(@NotNull String calendarId, @NotNull ZoneId zoneId) {
    myCalendarId = calendarId;
    myZoneId = zoneId;
  }

  @NotNull
  @Override
  public Duration diff(long start, long finish) {
    throw invalid();
  }

  @Override
  public ZonedDateTime scheduleForward(long time, long toSpend, TaskEdge taskEdge, @NotNull AvailabilityIndex availabilityIndex) {
    throw invalid();
  }

  @Override
  public ZonedDateTime scheduleBackwards(long time, long toSpend, TaskEdge taskEdge, @NotNull AvailabilityIndex availabilityIndex) {
    throw invalid();
  }

  @NotNull
  @Override
  public String getId() {
    // The prefix keeps this id apart from the id of a built index.
    return "invalid-" + myCalendarId;
  }

  @Override
  public ZoneId getZoneId() {
    return myZoneId;
  }

  private ScheduleException invalid() {
    // A WARNING with no cause. The message names the calendar and the zone.
    return new ScheduleException("Calendar " + myCalendarId + " in " + myZoneId + " is invalid", ScheduleExceptionSeverity.WARNING, null);
  }
}
