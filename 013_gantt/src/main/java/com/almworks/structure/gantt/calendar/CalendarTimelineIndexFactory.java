/*
 * Caches one CalendarTimelineIndex per calendar id, all built over this factory's start and finish
 * window, so schedulers sharing a factory and calendar id share an index and its growth.
 */
package com.almworks.structure.gantt.calendar;

import com.almworks.structure.gantt.calendar.weighed.WeighedCalendar;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

public class CalendarTimelineIndexFactory {
  private final Map<String, CalendarTimelineIndex> indexMap = new HashMap<>();
  private final ZonedDateTime myStart;
  private final ZonedDateTime myFinish;

  public CalendarTimelineIndexFactory(ZonedDateTime start, ZonedDateTime finish) {
    myStart = start;
    myFinish = finish;
  }

  /**
   * Returns the index for the given calendar, building it once per calendar id.
   */
  public CalendarTimelineIndex getForCalendar(WeighedCalendar calendar) {
    // A later calendar with an id already seen gets the earlier calendar's index.
    return indexMap.computeIfAbsent(calendar.getId(),
        calendarId -> new CalendarTimelineIndex(calendar, myStart, myFinish));
  }
}
