/*
 * Declares how work calendars are created, updated, removed and looked up. Calendars are linked
 * through a parent id, and lookups return either beans or calendar objects.
 */
package com.almworks.structure.gantt.calendar;

import java.util.Collection;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkCalendarManager {
  long createCalendar(@NotNull String name, @Nullable String description, @NotNull String data, long parent)
      throws InvalidCalendarException;

  void updateCalendar(long id, @NotNull String name, @Nullable String description, @NotNull String data, long parent)
      throws InvalidCalendarException;

  void removeCalendar(long id);

  Collection<WorkCalendarBean> getChildren(long parent);

  @Nullable
  WorkCalendarBean getCalendarBean(long id);

  @Nullable
  WorkCalendar getCalendar(long id);

  /**
   * Unlike getCalendar, this is declared never to return null, so callers get a calendar even for
   * an id that has none.
   */
  @NotNull
  WorkCalendar getCalendarOrFallback(long id);

  @NotNull
  Collection<WorkCalendarBean> getAllBeans();

  @NotNull
  Optional<Long> getStandardCalendarId();
}
