package com.almworks.structure.gantt.calendar.integration;

import java.util.List;

/**
 * Allows you to provide your list of days
 * @see CustomDayEvent
 */
public interface CustomDaysProvider {
  /**
   * This method should return list of custom days periods.
   *
   * @param from start timestamp
   * @param to   finish timestamp
   * @return list of custom days
   */
  List<CustomDayEvent> getEvents(long from, long to);
}
