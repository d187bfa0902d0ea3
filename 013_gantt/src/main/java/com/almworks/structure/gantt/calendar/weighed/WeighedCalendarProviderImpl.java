/*
 * Builds weighed calendars from a resource's work calendar and time zone, both looked up by the
 * resource's identity. For a resource calendar, the assignment and a per-date capacity lookup are
 * handed to Weights.dynamicWeightCalendar, and the capacity comes from the resource's
 * availability. The default calendar combines the default work calendar and the default zone with
 * a constant weight of 100 through Weights.constantWeighedCalendar. Every call builds a new
 * calendar object, and nothing is cached in this class.
 */
package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.resources.ResourceCapacityProvider;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

public class WeighedCalendarProviderImpl implements WeighedCalendarProvider {
  private final ResourceCalendarProvider myResourceCalendarProvider;
  private final ZoneProvider myZoneProvider;
  private final ResourceCapacityProvider myAvailabilityProvider;

  public WeighedCalendarProviderImpl(ResourceCalendarProvider resourceCalendarProvider,
      ZoneProvider zoneProvider,
      ResourceCapacityProvider resourceCapacityProvider) {
    myResourceCalendarProvider = resourceCalendarProvider;
    myZoneProvider = zoneProvider;
    myAvailabilityProvider = resourceCapacityProvider;
  }

  @NotNull
  @Override
  public WeighedCalendar getCalendar(ItemIdentity resourceItemId, int assignment) {
    WorkCalendar calendar = myResourceCalendarProvider.getCalendar(resourceItemId);
    ZoneId zone = myZoneProvider.getZone(resourceItemId);
    // Capacity is not read at this point. The lambda defers each lookup until the calendar calls
    // it with a date, so capacity is resolved per date-time rather than once per calendar.
    return Weights.dynamicWeightCalendar(calendar, zone, assignment, date -> getCapacity(resourceItemId, date));
  }

  @NotNull
  @Override
  public WeighedCalendar getDefaultCalendar() {
    WorkCalendar defaultCalendar = myResourceCalendarProvider.getDefaultCalendar();
    return Weights.constantWeighedCalendar(defaultCalendar, myZoneProvider.getDefaultZone(), 100);
  }

  /**
   * Fetches the resource's availability each time and reads its capacity at the given date-time.
   */
  private int getCapacity(ItemIdentity resourceItemId, ZonedDateTime dateTime) {
    return myAvailabilityProvider.getAvailability(resourceItemId).getCapacityAt(dateTime);
  }
}
