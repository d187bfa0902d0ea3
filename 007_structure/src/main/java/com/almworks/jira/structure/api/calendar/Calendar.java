package com.almworks.jira.structure.api.calendar;

import com.atlassian.annotations.PublicSpi;

/**
 * Implemented by plugins; start and end are plain UTC epoch milliseconds, so any zone handling
 * belongs to the implementation.
 */
@PublicSpi
public interface Calendar {
  /**
   * Returns true if this calendar depends on a specific time zone.
   *
   * @return true if this calendar is time zone dependant.
   */
  boolean isTimeZoneDependant();

  /**
   * Returns the duration from <tt>start</tt> (inclusive) to <tt>end</tt> (exclusive), in milliseconds, in this calendar.
   *
   * @param start the start date in UTC milliseconds since epoch
   * @param end   the end date in UTC milliseconds since epoch
   * @return the duration in milliseconds
   */
  long getDuration(long start, long end);
}
