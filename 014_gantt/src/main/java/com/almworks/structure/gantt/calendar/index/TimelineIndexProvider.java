package com.almworks.structure.gantt.calendar.index;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.resources.ResourceAvailability;

import java.time.ZoneId;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Timeline indexes (calendar working time weighed by availability) for resources, for a calendar in a
 * zone, and for the defaults. A capacity is a fraction (1.0 is full); {@code maxCapacity} caps it.
 */
public interface TimelineIndexProvider {
  /**
   * The defaults: used where no resource applies.
   */
  @NotNull
  CalendarTimelineIndex getDefault(double maxCapacity);

  /** The index of the fallback calendar, used when a resource's calendar can't be scheduled with. */
  @NotNull
  CalendarTimelineIndex getFallback();

  /**
   * The calendar's working time in the zone, weighed by the availability's capacity with each
   * capacity capped by maxCapacity.
   */
  @NotNull
  CalendarTimelineIndex getForCalendarAvailabilityAndZone(@NotNull WorkCalendar calendar,
    @NotNull ResourceAvailability availability, @NotNull ZoneId zone, double maxCapacity);

  /**
   * The resource's own calendar, availability and zone.
   */
  @NotNull
  CalendarTimelineIndex getForResource(@NotNull ItemIdentity resourceItemId, double maxCapacity);

  @NotNull
  CalendarTimelineIndex getForResources(@NotNull Set<ItemIdentity> resourceIds, double maxCapacity);

  /** Every hour of every day, at full capacity, in the zone of the resources. */
  @NotNull
  CalendarTimelineIndex fullDayForResources(@NotNull Set<ItemIdentity> resourceIds);
}
