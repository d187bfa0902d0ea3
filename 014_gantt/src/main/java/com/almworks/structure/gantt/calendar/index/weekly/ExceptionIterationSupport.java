package com.almworks.structure.gantt.calendar.index.weekly;

import com.almworks.structure.gantt.calendar.CustomDaySchedule;
import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.TimeRange;
import com.almworks.structure.gantt.calendar.WorkCalendar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * The dates from {@code from} to {@code to} (both included), in order, on which a calendar's exceptions
 * differ from its weekly schedule, each at the start of its day in the zone. An exception with the same
 * ranges as its week day changes nothing and is skipped.
 */
class ExceptionIterationSupport implements Iterator<ZonedDateTime> {
  private final Iterator<LocalDate> myDates;
  private final ZoneId myZoneId;

  ExceptionIterationSupport(@NotNull LocalDate from, @NotNull LocalDate to, @NotNull List<DaySchedule<TimeRange>> schedules,
    @NotNull WorkCalendar calendar, @NotNull ZoneId zoneId)
  {
    myZoneId = zoneId;
    // Exceptions outside the range are dropped. Those equal to their week day change no working
    // time, so they give no date. Several exceptions on one date yield it once, in ascending
    // order.
    myDates = calendar.getExceptions().stream()
      .filter(e -> !e.getDate().isBefore(from) && !e.getDate().isAfter(to))
      .filter(e -> !e.getRanges().equals(schedules.get(e.getDate().getDayOfWeek().ordinal()).getRanges()))
      .map(CustomDaySchedule::getDate)
      .distinct()
      .sorted()
      .iterator();
  }

  @Override
  public boolean hasNext() {
    return myDates.hasNext();
  }

  @Override
  public ZonedDateTime next() {
    if (!myDates.hasNext()) throw new NoSuchElementException();
    // On a day whose midnight a clock change skips, atStartOfDay gives the first valid time of the
    // day.
    return myDates.next().atStartOfDay(myZoneId);
  }
}
