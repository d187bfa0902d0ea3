/*
 * Merges calendars lazily: the returned calendar keeps the given collection and does all work when
 * get is called. On each call it asks every source calendar for its schedule at that date-time,
 * streams all their ranges in forward order, and merges them into one day schedule whose weights
 * add up where ranges overlap. The merged identifier joins the source identifiers with commas.
 */
package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.structure.gantt.calendar.SchedulingDirection;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

public class WeighedCalendarMergerImpl implements WeighedCalendarMerger {

  public WeighedCalendarMergerImpl() {}

  @Override
  public WeighedCalendar merge(@NotNull Collection<WeighedCalendar> calendars) {
    return new WeighedCalendar() {

      @Override
      public WeighedDaySchedule get(@NotNull ZonedDateTime dateTime) {
        Stream<WeighedRange<ZonedDateTime>> ranges = getAllRangesSorted(calendars, dateTime);

        // A new merger is built on every call because the merger keeps its cursor, running weight,
        // pending finishes and result list in instance fields. It also sorts the stream by start,
        // so the order in which calendars supply ranges does not matter.
        List<WeighedRange<ZonedDateTime>> merged = new DateTimeRangeMerger().merge(ranges);

        return new WeighedDaySchedule(merged);
      }

      @Override
      public String getId() {
        return calendars.stream().map(WeighedCalendar::getId).collect(Collectors.joining(","));
      }
    };
  }

  @NotNull
  private static Stream<WeighedRange<ZonedDateTime>> getAllRangesSorted(
      @NotNull Collection<WeighedCalendar> calendars, @NotNull ZonedDateTime dateTime) {
    // Each schedule's ranges come out in that schedule's forward order, one calendar after
    // another, as a sequential stream. Ordering across calendars is left to the merger's sort.
    return calendars
        .stream()
        .map(c -> c.get(dateTime))
        .flatMap(schedule -> StreamSupport
            .stream(Spliterators.spliteratorUnknownSize(schedule.iterator(SchedulingDirection.FORWARD), 16), false));
  }

}
