/*
 * Walks a WeighedCalendar day by day and yields each day's weighed ranges in the chosen direction,
 * with hasNext always true. next uses up the current day's iterator first and then calls
 * updateDayIterator, which steps one day at a time past days with no ranges. If that search drifts
 * more than MAX_ITERATING_SECONDS from where it began, it throws WorkCalendarIteratingException,
 * so a calendar with no working time fails instead of looping forever.
 */
package com.almworks.structure.gantt.calendar;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.structure.gantt.calendar.weighed.WeighedCalendar;
import com.almworks.structure.gantt.calendar.weighed.WeighedRange;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Returns an infinite iterator over the working ranges starting from the specified date.
 */
public class WorkCalendarIterator implements Iterator<WeighedRange<ZonedDateTime>> {
  static final long MAX_ITERATING_DAYS = 365000;
  /**
   * 365000 days × 86400 s = 31,536,000,000 seconds; the scheduler's diff also uses this limit,
   * times 1000, as a millisecond cap.
   */
  static final long MAX_ITERATING_SECONDS = MAX_ITERATING_DAYS * TimeUnit.DAYS.toSeconds(1);
  @NotNull
  private final WeighedCalendar myCalendar;
  @NotNull
  private final SchedulingDirection myDirection;
  @NotNull
  private ZonedDateTime myDate;
  @NotNull
  private Iterator<WeighedRange<ZonedDateTime>> myDayIterator;

  public WorkCalendarIterator(@NotNull WeighedCalendar calendar, @NotNull ZonedDateTime date, @NotNull SchedulingDirection direction) {
    myCalendar = calendar;
    myDate = date;
    myDirection = direction;
    myDayIterator = myCalendar.get(myDate).iterator(direction);
  }

  private void updateDayIterator() {
    // The limit counts from the date where this skip began, not from when the iterator was
    // created, so each run of empty days gets the full allowance.
    long startSecond = myDate.toEpochSecond();
    while (!myDayIterator.hasNext()) {
      myDate = myDirection == SchedulingDirection.FORWARD ? myDate.plus(1, ChronoUnit.DAYS) : myDate.minus(1, ChronoUnit.DAYS);
      if (Math.abs(startSecond - myDate.toEpochSecond()) > MAX_ITERATING_SECONDS) {
        throw new WorkCalendarIteratingException("Iterating for too long. Probably an infinite loop exists");
      }
      myDayIterator = myCalendar.get(myDate).iterator(myDirection);
    }
  }

  @Override
  public boolean hasNext() {
    return true;
  }

  @Override
  public WeighedRange<ZonedDateTime> next() {
    // Only an exhausted day triggers the skip, so a day's ranges are all returned before moving
    // on.
    if (!myDayIterator.hasNext()) {
      updateDayIterator();
    }
    return myDayIterator.next();
  }

  public static class WorkCalendarIteratingException extends StructureRuntimeException {
    public WorkCalendarIteratingException(String message) {
      super(message);
    }
  }
}
