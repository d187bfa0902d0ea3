/*
 * Combines a collection of weighed calendars into a single weighed calendar.
 */
package com.almworks.structure.gantt.calendar.weighed;

import java.util.Collection;

public interface WeighedCalendarMerger {
  WeighedCalendar merge(Collection<WeighedCalendar> source);
}
