package com.almworks.jira.structure.api.calendar;

import com.atlassian.annotations.PublicSpi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Basic calendar information. */
@PublicSpi
public interface CalendarInfo {
  /** @return id of the calendar */
  long getId();

  /** @return calendar name */
  @NotNull
  String getName();

  /** @return calendar description; <code>null</code> if not available. */
  @Nullable
  String getDescription();
}
