/*
 * Immutable holder of a single work calendar id, set once in the constructor and exposed by its
 * getter.
 */
package com.almworks.structure.gantt.config;

import com.atlassian.annotations.PublicApi;

@PublicApi
public class GanttPresentationSettings {
  private final long myWorkCalendarId;

  public GanttPresentationSettings(long workCalendarId) {
    myWorkCalendarId = workCalendarId;
  }

  public long getWorkCalendarId() {
    return myWorkCalendarId;
  }
}
