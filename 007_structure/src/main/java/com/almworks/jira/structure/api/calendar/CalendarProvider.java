package com.almworks.jira.structure.api.calendar;

import com.atlassian.annotations.PublicSpi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to calendars. Calendars are accessed by id, typically gathered from {@link CalendarInfo} instances.
 */
@PublicSpi
public interface CalendarProvider {
  /** @return all available calendars as value objects. */
  @NotNull
  List<CalendarInfo> getCalendarInfos();

  /** @return calendar instance with the given id or <code>null</code> when not available. */
  @Nullable
  Calendar getCalendar(long id);
}
