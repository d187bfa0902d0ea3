/*
 * Supplies weighed calendars for resources, each scaled by an assignment value, plus a default
 * calendar. A map of resources to assignments can be combined into one calendar through a given
 * merger.
 */
package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WeighedCalendarProvider {
  @NotNull
  WeighedCalendar getCalendar(@Nullable ItemIdentity resourceItemId, int assignment);

  @NotNull WeighedCalendar getDefaultCalendar();

  @NotNull
  default WeighedCalendar getCalendar(@Nullable ItemIdentity resourceItemId) {
    // When no assignment is given, a value of 100 is used.
    return getCalendar(resourceItemId, 100);
  }

  @NotNull
  default WeighedCalendar getMergedCalendar(@NotNull Map<ItemIdentity, Integer> assignment, @NotNull WeighedCalendarMerger merger) {
    // With no assignments the merger is skipped, and the default calendar is returned unchanged.
    if (assignment.isEmpty()) {
      return getDefaultCalendar();
    }

    return merger.merge(assignment.entrySet().stream().map(e -> getCalendar(e.getKey(), e.getValue())).collect(Collectors.toList()));
  }
}
