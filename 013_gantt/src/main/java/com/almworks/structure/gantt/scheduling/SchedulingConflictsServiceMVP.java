/*
 * Keeps, per structure, a map from row id to the conflict types that users chose to ignore. The
 * map is stored as JSON in a structure property and read through a slowly expiring cache keyed by
 * structure id. Writes go to the property first, and then the cache entry is invalidated.
 * ignoreConflict and unIgnoreConflicts do their read-modify-write under one lock and then record
 * an item change so trackers pick it up. autoSchedule and respectLink build scheduling changes
 * from a conflict and hand them to the updater. respectLink also decides whether trimming is
 * allowed by finding the first working range with capacity from the requested start.
 */
package com.almworks.structure.gantt.scheduling;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.attributes.GanttAttributes;
import com.almworks.structure.gantt.calendar.CalendarIterator;
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider;
import com.almworks.structure.gantt.calendar.SchedulingDirection;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.ZonedCalendar;
import com.almworks.structure.gantt.calendar.ZonedDateTimeRange;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.resources.GanttAssignmentProvider;
import com.almworks.structure.gantt.resources.ResourceAssignment;
import com.almworks.structure.gantt.services.GanttUpdater;
import com.almworks.structure.gantt.services.Result;
import com.almworks.structure.gantt.services.change.ConflictChange;
import com.almworks.structure.gantt.services.change.GanttBarChange;
import com.almworks.structure.gantt.services.change.ScheduledState;
import com.almworks.structure.gantt.services.change.SchedulingChange;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.codehaus.jackson.type.TypeReference;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulingConflictsServiceMVP implements SchedulingConflictsService, CachingComponent {
  /**
   * This property key is shared by set and by the cache loader, so both must keep using the same
   * key.
   */
  private static final String CONFLICTS_KEY = "gantt-scheduling-conflicts";
  private static final Logger logger = LoggerFactory.getLogger(SchedulingConflictsServiceMVP.class);

  /**
   * One lock for all structures serializes ignore and un-ignore so concurrent edits cannot
   * overwrite each other; getIgnoredConflicts reads without it.
   */
  private final Object myLock = new Object();
  private final StructurePropertyService myStructureProperties;
  private final ItemTracker myItemTracker;
  private final RowManager myRowManager;
  /**
   * Cached values hold the raw JSON string, wrapped in Option so an absent property is cached as
   * none.
   */
  private final Cache<Long, Option<String>> myCache;

  public SchedulingConflictsServiceMVP(
    StructurePropertyService structureProperties,
    ItemTracker itemTracker,
    RowManager rowManager,
    SyncToolsFactory syncToolsFactory) {
    myStructureProperties = structureProperties;
    myItemTracker = itemTracker;
    myRowManager = rowManager;

    CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring("structure.gantt.scheduling.conflicts");
    myCache = syncToolsFactory.getCache("ganttSchedulingConflicts", settings,
      new CacheLoader(structureProperties));
  }

  @Override
  public Result<Void> ignoreConflict(long structureId, long rowId, ConflictType type) {
    // The row lookup happens before the lock, and recordChange happens after it, so the lock
    // covers only the property round trip.
    ItemIdentity itemId = myRowManager.getRow(rowId).getItemId();
    synchronized (myLock) {
      // When nothing is stored or loading fails, a fresh mutable map is used, so the first ignore
      // for a structure creates the map.
      Map<Long, Set<ConflictType>> ignored = get(structureId, HashMap::new);
      Set<ConflictType> conflicts = ignored.computeIfAbsent(rowId, (r) -> new HashSet<>());
      conflicts.add(type);
      set(structureId, ignored);
    }
    myItemTracker.recordChange(itemId);
    return Result.success(null);
  }

  @Override
  public Result<Void> unIgnoreConflicts(long structureId, long rowId) {
    ItemIdentity itemId = myRowManager.getRow(rowId).getItemId();
    synchronized (myLock) {
      // The null default makes un-ignoring a structure with nothing stored return early, without
      // writing the property or recording a change.
      Map<Long, Set<ConflictType>> ignored = get(structureId, () -> null);
      if (ignored == null) return Result.success(null);
      ignored.remove(rowId);
      set(structureId, ignored.isEmpty() ? null : ignored);
    }
    myItemTracker.recordChange(itemId);
    return Result.success(null);
  }


  @NotNull
  @Override
  public Map<Long, Set<ConflictType>> getIgnoredConflicts(long structureId) {
    // Absent or unreadable data returns an immutable empty map, so callers must not modify the
    // result.
    return get(structureId, Collections::emptyMap);
  }

  @Override
  public Result<Void> autoSchedule(long structureId, ConflictChange change, GanttUpdater updater) {
    // The old state is passed as both source and previous state of the auto-scheduled change.
    SchedulingChange schedulingChange = SchedulingChange.autoScheduled(change, change.getOldState());
    Result<Void> result = updater.update(schedulingChange);
    // Ignored conflicts are cleared only after a valid update, and the result of clearing them is
    // not checked.
    if (result.isValid()) unIgnoreConflicts(structureId, change.getRowId());
    return result;
  }

  @Override
  public Result<Void> respectLink(
    long structureId,
    ConflictChange change,
    GanttServiceProvider serviceProvider,
    GanttUpdater updater,
    ZoneProvider zoneProvider,
    ResourceCalendarProvider calendarProvider,
    AvailabilityIndexProvider availabilityIndexProvider) {

    ScheduledState scheduledState = change.getNewState();
    LocalDateTime start = scheduledState.start;
    LocalDateTime finish = scheduledState.finish;
    LocalDateTime deadline = scheduledState.deadline;
    boolean milestone = isMilestone(change, serviceProvider);
    // For a milestone only the deadline matters, so any start or finish is dropped before building
    // the new state.
    if (milestone) {
      start = null;
      finish = null;
    }

    // A milestone needs a deadline; a regular task needs a start or a finish, so a finish-only
    // task passes this check.
    if ((milestone && deadline == null) || (!milestone && start == null && finish == null))
      return Result.fail(ConflictChangeAction.RESPECT_LINK.toString() + " can't be applied without expected time value.");

    long rowId = change.getRowId();

    try {
      // Only the start is checked, so milestones and finish-only tasks get allowTrimDown false.
      boolean allowTrimDown = shouldTrimDown(start, change, serviceProvider, zoneProvider, calendarProvider, availabilityIndexProvider);

      ScheduledState newScheduledState = new ScheduledState(
          scheduledState.estimate, start, finish, deadline, scheduledState.defaultEstimateUsed);
      SchedulingChange schedulingChange = new SchedulingChange(rowId, change.getZoneId(), allowTrimDown,
          newScheduledState, change.getOldState());
      return updater.update(schedulingChange);
    } catch (ScheduleException e) {
      return Result.fail(StructureUtil.getTextInCurrentUserLocale("s.gantt.scheduling.conflict.iterating-for-too-long"));
    }
  }

  private boolean shouldTrimDown(
    LocalDateTime dateTime, GanttBarChange change, GanttServiceProvider serviceProvider, ZoneProvider zoneProvider,
    ResourceCalendarProvider calendarProvider, AvailabilityIndexProvider availabilityIndexProvider) {

    if (dateTime != null) {
      StructureRow row = myRowManager.getRow(change.getRowId());
      ZonedDateTime zonedStart = dateTime.atZone(change.getZoneId());
      Optional<ZonedDateTimeRange> earliestRange = getEarliestTaskRange(
        row,
        zonedStart,
        serviceProvider,
        zoneProvider,
        calendarProvider,
        availabilityIndexProvider
      );
      // Only times of day are compared, not dates. Requested 17:00 with the earliest range
      // starting next day at 09:00 gives false, while a range starting exactly at 17:00 gives
      // true.
      return earliestRange
        .map(range -> !range.getStart().toLocalTime().isBefore(zonedStart.toLocalTime()))
        .orElse(false);
    }
    return false;
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  /**
   * Nothing here is cached per user, so there is nothing to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {

  }

  @NotNull
  private Optional<ZonedDateTimeRange> getEarliestTaskRange(
    StructureRow row,
    ZonedDateTime dateTime,
    GanttServiceProvider serviceProvider,
    ZoneProvider zoneProvider,
    ResourceCalendarProvider calendarProvider,
    AvailabilityIndexProvider availabilityIndexProvider) {

    long rowId = row.getRowId();

    GanttAssignmentProvider assignmentProvider = serviceProvider.getAssignmentProvider();
    List<ResourceAssignment> resources
        = assignmentProvider.getAssignments(LongArray.create(rowId));
    // Only the first assignment returned for the row is used; when there is none, the default
    // resources apply.
    Map<ItemIdentity, Integer> assignment = resources.size() > 0
        ? resources.get(0).getAssignment()
        : GanttAssignmentProvider.DEFAULT_RESOURCES;
    double maxCapacity = getMaxCapacity(serviceProvider, rowId);

    ZoneId zoneId;
    WorkCalendar workCalendar;
    AvailabilityIndex availabilityIndex;

    if (assignment.size() > 0) {
      // The first key in the assignment map picks the zone, calendar and availability index, so
      // with several resources the result follows the map's iteration order.
      ItemIdentity firstResource = assignment.keySet().iterator().next();

      zoneId = zoneProvider.getZone(firstResource);
      workCalendar = calendarProvider.getCalendar(firstResource);
      availabilityIndex = availabilityIndexProvider.getAvailabilityIndex(firstResource, maxCapacity);
    } else {
      zoneId = zoneProvider.getDefaultZone();
      workCalendar = calendarProvider.getDefaultCalendar();
      availabilityIndex = availabilityIndexProvider.getDefaultAvailabilityIndex(maxCapacity);
    }

    ZonedCalendar zonedCalendar = new ZonedCalendar(workCalendar, zoneId);
    // Working ranges are walked forward in time starting from the requested date-time.
    CalendarIterator<ZonedDateTimeRange> iterator = new CalendarIterator<>(zonedCalendar, dateTime,
      SchedulingDirection.FORWARD);

    ZonedDateTimeRange range = null;

    if (iterator.hasNext()) {
      boolean zeroCapacityInRange;
      // Capacity is sampled only at each range's start instant. Ranges whose start has zero
      // capacity are skipped until one with capacity is found or the iterator runs out.
      do {
        range = iterator.next();
        long startTimeStamp = range.getStart().toInstant().toEpochMilli();
        zeroCapacityInRange = availabilityIndex.getCapacityAt(startTimeStamp) == 0;
      } while (zeroCapacityInRange && iterator.hasNext());

      // If every range reached had zero capacity, no earliest range exists.
      if (zeroCapacityInRange) range = null;
    }

    return Optional.ofNullable(range);
  }

  private double getMaxCapacity(GanttServiceProvider serviceProvider, long rowId) {
    Map<Long, GanttAttributes> attributes = serviceProvider.getAttributeProvider()
        .getAttributes(LongOpenHashSet.createFrom(rowId));
    GanttAttributes ganttAttributes = attributes.get(rowId);
    // The resolver gets the row's configured max capacity and returns the value that selects the
    // availability index.
    return serviceProvider.getMaxCapacityResolver()
        .resolveMaxCapacity(rowId, ganttAttributes.getMaxCapacity());
  }

  private boolean isMilestone(ConflictChange change, GanttServiceProvider serviceProvider) {
    Map<Long, GanttAttributes> attrMap = serviceProvider.getAttributeProvider()
        .getAttributes(LongOpenHashSet.createFrom(change.getRowId()));
    GanttAttributes attributes = attrMap.get(change.getRowId());
    // Missing attributes or a null milestone flag count as not a milestone.
    return attributes != null && Boolean.TRUE.equals(attributes.isMilestone());
  }

  private Map<Long, Set<ConflictType>> get(long structureId, Supplier<Map<Long, Set<ConflictType>>> defaultValue) {
    String conflicts;
    try {
      // An absent property yields a null string here, and the default is then used unless parsing
      // returns a map.
      conflicts = myCache.get(structureId).getOrNull();
    } catch (Cache.LoadException e) {
      logger.warn("Unable to load conflicts for structureId: " + structureId);
      // A load failure is logged and treated like missing data, so callers proceed with the
      // supplied default.
      return defaultValue.get();
    }

    // The anonymous subclass keeps the generic map type available to Jackson for deserialization.
    TypeReference<Map<Long, Set<ConflictType>>> mapTypeRef = new TypeReference<Map<Long, Set<ConflictType>>>() { };
    Map<Long, Set<ConflictType>> value = GanttUtils.fromJson(conflicts, mapTypeRef, GanttUtils.defaultMapper());
    return value != null ? value : defaultValue.get();
  }

  private void set(long structureId, Map<Long, Set<ConflictType>> ignored) {
    myStructureProperties.setValue(structureId, CONFLICTS_KEY, GanttUtils.toJson(ignored));
    // Invalidating after the write makes the next get reload from the property instead of
    // returning the stale cached JSON.
    myCache.invalidate(structureId);
  }

  private static class CacheLoader implements Cache.Loader<Long, Option<String>> {
    private final StructurePropertyService myStructureProperty;

    CacheLoader(StructurePropertyService structureProperty) {
      myStructureProperty = structureProperty;
    }

    @NotNull
    @Override
    public Option<String> load(@NotNull Long structureId) {
      // With a null default, a missing property becomes Option.none instead of a null cache value.
      return Option.option(myStructureProperty.getString(structureId, CONFLICTS_KEY, null));
    }
  }
}
