/*
 * Builds availability indexes and calendar timeline indexes for one resource, for the default
 * settings, for a fallback calendar, or as a full-day variant. Each path combines a work calendar,
 * an availability schedule and a time zone. The calendar and zone are wrapped in a ZonedCalendar,
 * and the shared WorkCalendarIndexFactory supplies its cached work-calendar index.
 * AvailabilityIndexImpl then adds availability and capacity on top of that index. Timeline indexes
 * pair that availability index with the calendar index in an AvailabilityAwareTimelineIndex. The
 * static create method sizes the factory's window around the gantt start date.
 */
package com.almworks.structure.gantt.calendar.index;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.ZonedCalendar;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.resources.AvailabilityEntry;
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider;
import com.almworks.structure.gantt.resources.ResourceAvailability;
import com.almworks.structure.gantt.resources.ResourceAvailabilityProvider;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimelineAndAvailabilityIndexProviderImpl implements TimelineIndexProvider,
    AvailabilityIndexProvider
{
  /**
   * A fixed 365 days, so leap days are not counted; it is used only to size the index window in
   * create.
   */
  private static final Duration YEAR = Duration.of(365, ChronoUnit.DAYS);

  private final ResourceAvailabilityProvider myAvailabilityProvider;
  private final WorkCalendarIndexFactory myWorkCalendarIndexFactory;
  private final ResourceCalendarProvider myResourceCalendarProvider;
  private final ZoneProvider myZoneProvider;

  public TimelineAndAvailabilityIndexProviderImpl(
      ResourceAvailabilityProvider availabilityProvider,
      WorkCalendarIndexFactory workCalendarIndexFactory,
      ResourceCalendarProvider resourceCalendarProvider, ZoneProvider zoneProvider)
  {
    myAvailabilityProvider = availabilityProvider;
    myWorkCalendarIndexFactory = workCalendarIndexFactory;
    myResourceCalendarProvider = resourceCalendarProvider;
    myZoneProvider = zoneProvider;
  }

  @Override
  @NotNull
  public AvailabilityIndex getAvailabilityIndex(@NotNull ItemIdentity resourceItemId, double maxCapacity)
  {
    // The resource id is passed through so the availability index is tied to this resource; the
    // default variant below passes null instead.
    return getAvailabilityIndex(myResourceCalendarProvider.getCalendar(resourceItemId),
        myAvailabilityProvider.getAvailability(resourceItemId),
        myZoneProvider.getZone(resourceItemId), resourceItemId, maxCapacity);
  }

  @Override
  @NotNull
  public AvailabilityIndex getDefaultAvailabilityIndex(double maxCapacity)
  {
    return getAvailabilityIndex(myResourceCalendarProvider.getDefaultCalendar(),
        myAvailabilityProvider.getDefaultAvailability(), myZoneProvider.getDefaultZone(), null, maxCapacity);
  }

  /**
   * Resource-less overload used by getForCalendarAvailabilityAndZone, which works from an explicit
   * calendar rather than a resource.
   */
  @NotNull
  private AvailabilityIndex getAvailabilityIndex(@NotNull WorkCalendar workCalendar,
      @NotNull ResourceAvailability availability, @NotNull ZoneId zone, double maxCapacity) {
    return getAvailabilityIndex(workCalendar, availability, zone, null, maxCapacity);
  }

  @NotNull
  private AvailabilityIndex getAvailabilityIndex(@NotNull WorkCalendar workCalendar,
      @NotNull ResourceAvailability availability, @NotNull ZoneId zone, @Nullable ItemIdentity resourceItemId, double maxCapacity)
  {
    ZonedCalendar calendar = new ZonedCalendar(workCalendar, zone);
    // The factory caches by the ZonedCalendar's id, so repeated calls for a calendar with the same
    // id reuse one index instead of rebuilding segments.
    WorkCalendarIndex workCalendarIndex =
        myWorkCalendarIndexFactory.getForCalendar(calendar);
    return new AvailabilityIndexImpl(workCalendarIndex,
        availability, zone, resourceItemId, maxCapacity);
  }

  @Override
  @NotNull
  public CalendarTimelineIndex getDefault(double maxCapacity)
  {
    return getForCalendarAvailabilityAndZone(myResourceCalendarProvider.getDefaultCalendar(),
        myAvailabilityProvider.getDefaultAvailability(),
        myZoneProvider.getDefaultZone(), maxCapacity);
  }

  @Override
  @NotNull
  public CalendarTimelineIndex getFallback()
  {
    // The fallback calendar is given Double.MAX_VALUE as its capacity limit and otherwise uses the
    // default availability and zone.
    return getForCalendarAvailabilityAndZone(
        myResourceCalendarProvider.getFallbackCalendar(),
        myAvailabilityProvider.getDefaultAvailability(),
        myZoneProvider.getDefaultZone(),
        Double.MAX_VALUE
    );
  }

  @Override
  @NotNull
  public CalendarTimelineIndex getForCalendarAvailabilityAndZone(@NotNull WorkCalendar calendar,
      @NotNull ResourceAvailability availability, @NotNull ZoneId zone, double maxCapacity)
  {
    AvailabilityIndex availabilityIndex =
        getAvailabilityIndex(calendar, availability, zone, maxCapacity);
    // A second ZonedCalendar with the same calendar and zone is built here; because the factory
    // caches by id, this returns the cached index when the id matches.
    WorkCalendarIndex calendarIndex =
        myWorkCalendarIndexFactory.getForCalendar(new ZonedCalendar(calendar, zone));
    return new AvailabilityAwareTimelineIndex(availabilityIndex, calendarIndex);
  }

  @Override
  @NotNull
  public CalendarTimelineIndex getForResource(@NotNull ItemIdentity resourceItemId, double maxCapacity)
  {
    WorkCalendar calendar = myResourceCalendarProvider.getCalendar(resourceItemId);
    ResourceAvailability availability = myAvailabilityProvider.getAvailability(resourceItemId);
    ZoneId zone = myZoneProvider.getZone(resourceItemId);
    // Unlike getForCalendarAvailabilityAndZone, this passes the resource id into the availability
    // index.
    AvailabilityIndex availabilityIndex =
        getAvailabilityIndex(calendar, availability, zone, resourceItemId, maxCapacity);
    return new AvailabilityAwareTimelineIndex(availabilityIndex,
        myWorkCalendarIndexFactory.getForCalendar(new ZonedCalendar(calendar, zone)));
  }

  @NotNull
  @Override
  public CalendarTimelineIndex getForResources(@NotNull Set<ItemIdentity> resourceIds, double maxCapacity) {
    // With no resources the default calendar, availability and zone are used, with the caller's
    // capacity.
    if (resourceIds.isEmpty()) {
      return getDefault(maxCapacity);
    }
    // Only the first element the set's iterator yields is used, so with several resources the
    // choice follows the set's iteration order.
    return getForResource(resourceIds.iterator().next(), maxCapacity);
  }

  @Override
  @NotNull
  public CalendarTimelineIndex fullDayForResources(@NotNull Set<ItemIdentity> resourceIds)
  {
    // Full-day timelines always use capacity 1, whatever the resources are.
    double maxCapacity = 1;
    WorkCalendar calendar = myResourceCalendarProvider.getDefaultCalendar();
    ResourceAvailability availability = myAvailabilityProvider.getDefaultAvailability();
    ZoneId zone = myZoneProvider.getDefaultZone();
    if (!resourceIds.isEmpty()) {
      ItemIdentity resourceItemId = resourceIds.iterator().next();
      calendar = myResourceCalendarProvider.getCalendar(resourceItemId);
      availability = myAvailabilityProvider.getAvailability(resourceItemId);
      zone = myZoneProvider.getZone(resourceItemId);
    }
    // The calendar is wrapped in FullDayCalendar and every availability entry is forced to 100.
    return getForCalendarAvailabilityAndZone(new FullDayCalendar(calendar),
        fullDayAvailability(availability), zone, maxCapacity);
  }

  private ResourceAvailability fullDayAvailability(ResourceAvailability availability)
  {
    // Each entry keeps its date range but its value becomes 100; the new ResourceAvailability is
    // also built with 100 as its default.
    List<AvailabilityEntry> entries =
        availability.getEntries().stream().map(e -> new AvailabilityEntry(e.getFromDateId(), e.getToDateId(), 100))
            .collect(Collectors.toList());
    return new ResourceAvailability(100, entries);
  }

  public static TimelineAndAvailabilityIndexProviderImpl create(Gantt gantt,
      DefaultsAwareResourceSettingsProvider resourceSettingsProvider)
  {
    // The project start is taken at midnight in the default zone.
    ZonedDateTime projectStart = ZonedDateTime.of(gantt.getStartDate(), LocalTime.MIN,
        resourceSettingsProvider.getDefaultZone());
    // The window runs from 5 × 365 = 1825 days before the project start to 3650 days after it.
    ZonedDateTime start = projectStart.minus(YEAR.multipliedBy(5));
    ZonedDateTime finish = projectStart.plus(YEAR.multipliedBy(10));
    WorkCalendarIndexFactory indexFactory = new WorkCalendarIndexFactory(start, finish);
    // The single settings provider serves as the availability, calendar and zone provider.
    return new TimelineAndAvailabilityIndexProviderImpl(resourceSettingsProvider, indexFactory,
        resourceSettingsProvider, resourceSettingsProvider);
  }
}
