/*
 * Wraps another bar attribute provider and moves its dates into the time zone and work calendars
 * of the resources assigned to each row. On reads, the delegate's attributes are converted and
 * trimmed into the resource zone, and a per-slice default estimate fills in missing estimates. On
 * writes, scheduling changes are shifted to the resource zone, snapped to working time and cleared
 * of leveling delay before reaching the delegate. A move that changes both ends of a trimmed bar
 * is split into two delegate updates, the second rebuilding one end from the old bar's 24-hour
 * span. The assignment map picks the zone and scheduler at every step.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.index.CalendarTimelineIndex;
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler;
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.MaxCapacityResolver;
import com.almworks.structure.gantt.config.SchedulingField;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.config.Trimmer;
import com.almworks.structure.gantt.estimate.ConfigDependentProviderFactory;
import com.almworks.structure.gantt.estimate.EstimateProvider;
import com.almworks.structure.gantt.precision.PrecisionManager;
import com.almworks.structure.gantt.resources.ResourceSettingsProvider;
import com.almworks.structure.gantt.services.Result;
import com.almworks.structure.gantt.services.change.EstimateChange;
import com.almworks.structure.gantt.services.change.GanttChange;
import com.almworks.structure.gantt.services.change.ResourceAwareSchedulingChange;
import com.almworks.structure.gantt.services.change.ScheduledState;
import com.almworks.structure.gantt.services.change.SchedulingChange;
import com.almworks.structure.gantt.services.change.SchedulingChangeType;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resource-aware bar attribute provider. Changes manual start / finish dates according to work calendars of assigned resources.
 */
public class ResourceAwareBarAttributeProvider implements BarAttributeProvider {
  private final BarAttributeProvider myDelegate;
  private final ResourceSettingsProvider myResourceSettingsProvider;
  private final GanttItemIdResolver myGanttItemIdResolver;
  /**
   * Resource assignments per Gantt item, keyed by resource identity; rows without an entry get an
   * empty map, which is still passed to the resource settings provider for zone and calendar.
   */
  private final Map<GanttId, Map<ItemIdentity, Integer>> myAssignmentsMap;
  private final ConfigDependentProviderFactory<? extends EstimateProvider<?>> myEstimateProviderFactory;
  private final TimelineIndexProvider myTimelineIndexProvider;
  private final PrecisionManager myPrecisionManager;
  private final MaxCapacityResolver myMaxCapacityResolver;
  private final Config<?> myConfig;

  public ResourceAwareBarAttributeProvider(GanttServiceProvider<?> serviceProvider,
                                           ResourceSettingsProvider resourceSettingsProvider,
                                           Map<GanttId, Map<ItemIdentity, Integer>> assignmentsMap,
                                           TimelineIndexProvider timelineIndexProvider) {
    myConfig = serviceProvider.getConfig();
    myGanttItemIdResolver = serviceProvider.getItemIdResolver();
    myAssignmentsMap = assignmentsMap;
    myDelegate = serviceProvider.getAttributeProvider();
    myResourceSettingsProvider = resourceSettingsProvider;
    myEstimateProviderFactory = serviceProvider.getEstimateProviderFactory();
    myTimelineIndexProvider = timelineIndexProvider;
    myPrecisionManager = serviceProvider.getPrecisionManager();
    myMaxCapacityResolver = serviceProvider.getMaxCapacityResolver();
  }

  @Override
  @NotNull
  public Map<Long, GanttAttributes> getAttributes(@NotNull LongSet rows) {
    // Default estimates are resolved once per call for every slice's params, not once per row;
    // getEstimate later looks them up by the row's own params.
    Map<SliceParams, Duration> defaultEstimates = myConfig.associateSliceParams(params -> myEstimateProviderFactory.createProvider(myConfig.getEstimationSettings(params)).getDefaultEstimate());

    // Keys come from the delegate's map, so toMap meets no duplicate keys here.
    return myDelegate.getAttributes(rows).entrySet().stream()
      .map(e -> Pair.of(e.getKey(), convertAttributesTimeZone(e.getKey(), e.getValue(), defaultEstimates)))
      .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
  }

  /**
   * Besides converting dates into the row's resource zone with each field's trimming, this also
   * fills the estimate and may drop the duration, so the returned attributes differ from the
   * delegate's in more than time zone.
   */
  private GanttAttributes convertAttributesTimeZone(long rowId, GanttAttributes attributes, Map<SliceParams, Duration> defaultEstimates) {
    final Map<ItemIdentity, Integer> assignmentMap = myAssignmentsMap.getOrDefault(myGanttItemIdResolver.toGanttItem(rowId), Collections.emptyMap());
    final ZoneId resourceZone = myResourceSettingsProvider.getZone(assignmentMap);
    ManualDateTime manualStart = attributes.getManualStart();
    ManualDateTime manualFinish = attributes.getManualFinish();
    SchedulingSettings schedulingSettings = myConfig.getSchedulingSettings(rowId);
    SchedulingField start = schedulingSettings.getStart();
    // The choice between resolution finish and regular finish is made on the raw manual dates,
    // before any conversion.
    SchedulingField finish = schedulingSettings.shouldUseResolutionFinish(manualStart, manualFinish)
      ? schedulingSettings.getResolutionFinish() : schedulingSettings.getFinish();
    SchedulingField milestoneDateField = schedulingSettings.getMilestone();
    SchedulingField resolutionField = schedulingSettings.getResolutionFinish();

    ManualDateTime newStart = start.convertZoneAndTrim(manualStart, attributes.isSprintUsed(), resourceZone);
    ManualDateTime newFinish = finish.convertZoneAndTrim(manualFinish, attributes.isSprintUsed(), resourceZone);
    // Milestone and resolution dates are always trimmed with the sprint flag off, whatever the
    // row's sprint usage.
    ManualDateTime newMilestoneDate = milestoneDateField.convertZoneAndTrim(attributes.getMilestoneDate(), false, resourceZone);
    ManualDateTime newResolutionDate = resolutionField.convertZoneAndTrim(attributes.getResolutionDate(), false, resourceZone);
    Pair<Duration, Boolean> estimate = getEstimate(rowId, attributes, defaultEstimates);
    Duration duration = attributes.getDuration();
    // A manually scheduled bar whose start and finish both survive conversion, or that follows a
    // sprint, loses its duration so its dates alone set the bar length; auto-scheduled bars keep
    // it.
    if (!attributes.isAutoScheduled() && (newStart != null && newFinish != null || attributes.isSprintUsed())) duration = null;
    return GanttAttributesBuilder.of(attributes)
      .estimate(estimate.getLeft())
      .duration(duration)
      .defaultEstimateUsed(estimate.getRight())
      .start(newStart).finish(newFinish)
      .milestoneDate(newMilestoneDate).resolutionDate(newResolutionDate)
      .build();
  }

  /**
   * Returns the row's own estimate with false, or the slice default with true when the estimate is
   * null or zero; for example PT0S is replaced by the default. If the row's params have no entry
   * in the map, the pair is (null, true).
   */
  @NotNull
  private Pair<Duration, Boolean> getEstimate(long rowId, @NotNull GanttAttributes attributes, @NotNull Map<SliceParams, Duration> defaultEstimates) {
    Duration defaultEstimate = defaultEstimates.get(myConfig.getParams(rowId));
    boolean defaultEstimateUsed = false;
    Duration estimate = attributes.getEstimate();
    if (estimate == null || estimate.isZero()) {
      estimate = defaultEstimate;
      defaultEstimateUsed = true;
    }

    return Pair.of(estimate, defaultEstimateUsed);
  }

  @Override
  @Nullable
  public Result<GanttChange> update(@NotNull GanttChange c) {
    if (c instanceof SchedulingChange) {
      final SchedulingChange sc = (SchedulingChange) c;
      final long rowId = sc.getRowId();
      final Map<ItemIdentity, Integer> assignmentMap = myAssignmentsMap.getOrDefault(myGanttItemIdResolver.toGanttItem(rowId), Collections.emptyMap());
      final ZoneId resourceZone = myResourceSettingsProvider.getZone(assignmentMap);
      // Every scheduling change is first rewritten into resource-zone working time; both branches
      // below send this adjusted change, not the original.
      ResourceAwareSchedulingChange change = adjustedChange(sc, assignmentMap, resourceZone);

      ScheduledState newState = change.getNewState();
      ScheduledState oldState = change.getOldState();
      ZoneId zone = change.getZoneId();
      SchedulingSettings schedulingSettings = myConfig.getSchedulingSettings(change.getRowId());
      // Only a move that changes both ends of a bar with a trimming field takes the two-step path:
      // the first delegate update sets one end, the second recomputes the other end from the old
      // bar's span.
      if (sc.getType() == SchedulingChangeType.MOVE && shouldTrimStartAndFinish(schedulingSettings, newState, oldState)) {
        SchedulingChange firstChange = getFirstHalfChange(change, schedulingSettings);
        Result<GanttChange> res = myDelegate.update(firstChange);

        // A null result from either delegate update is passed straight back as null.
        return res == null ? null : res.flatMap(
          r -> {
            // The uniform 24-hour scheduler measures the old span in whole days, ignoring working
            // hours, while the resource scheduler snaps the rebuilt end onto working time.
            CalendarScheduler h24Scheduler = getUniformH24Scheduler(assignmentMap, resourceZone);
            CalendarScheduler normalScheduler = getResourceScheduler(rowId, assignmentMap, resourceZone);

            assert oldState.getStart() != null;
            assert oldState.getFinish() != null;
            // The old start is trimmed to its day start and the old finish with
            // MAYBE_NEXT_DAY_START, both in the resource zone, before the span is measured.
            Duration diff = h24Scheduler.diff(timestamp(oldState.getStart(), zone, resourceZone, Trimmer.DAY_START),
              timestamp(oldState.getFinish(), zone, resourceZone, Trimmer.MAYBE_NEXT_DAY_START));

            SchedulingChange secondChange = getSecondHalfChange(change, h24Scheduler, normalScheduler, diff, schedulingSettings);
            Result<GanttChange> update = myDelegate.update(secondChange);

            return update == null ? null : update.flatMap(
              secondResult -> {
                // After both updates the attributes are read again so the reported new state
                // carries the dates actually stored; if either stored date is missing, the
                // requested new state is kept.
                ScheduledState modifiedState = newState;
                GanttAttributes attributes = getAttributes(LongOpenHashSet.createFrom(rowId)).get(rowId);
                ManualDateTime newStart = attributes.getManualStart();
                ManualDateTime newFinish = attributes.getManualFinish();
                if (newStart != null && newFinish != null) {
                  modifiedState = new ScheduledState(newStart.getDateTime(), newFinish.getDateTime(),
                    newState.getMilestone(), null, newState.getAutoSchedule(), newState.getDuration());
                }
                return Result.success(new SchedulingChange(rowId, zone, change.getType(), sc.isTrimDownAllowed(),
                  oldState, modifiedState));
              }
            );
          }
        );
      } else {
        Result<GanttChange> updateResult = myDelegate.update(change);
        // When the delegate accepts the change but returns no result, the inverse of the adjusted
        // change is returned as the result.
        if (updateResult != null && updateResult.isValid() && updateResult.getResult() == null) {
          return Result.success(change.inverse());
        }
        return updateResult;
      }
    }
    // Non-scheduling changes bypass all resource handling.
    return myDelegate.update(c);
  }

  @Override
  public boolean canApply(@NotNull EstimateChange change) {
    return myDelegate.canApply(change);
  }

  /**
   * The new state is leveling-adjusted only for CLEAR_FIELDS changes; other types get plain
   * working-time adjustment. The old state is always leveling-adjusted.
   */
  private ResourceAwareSchedulingChange adjustedChange(SchedulingChange change, Map<ItemIdentity, Integer> assignmentMap, ZoneId resourceZone) {
    long rowId = change.getRowId();

    ScheduledState adjustedNewState = change.getType() == SchedulingChangeType.CLEAR_FIELDS ?
      levelingAdjustedState(change, change.getNewState(), assignmentMap, resourceZone) :
        adjustState(change, change.getNewState(), assignmentMap, resourceZone);

    ScheduledState adjustedOldState = levelingAdjustedState(change, change.getOldState(), assignmentMap, resourceZone);

    SchedulingChange adjustedChange = new SchedulingChange(rowId, change.getZoneId(), change.getType(), change.isTrimDownAllowed(), adjustedNewState, adjustedOldState);
    return new ResourceAwareSchedulingChange(adjustedChange, resourceZone);
  }

  /**
   * First snaps the state to working time; then, if a leveling delay in milliseconds is set, moves
   * start and finish earlier by that delay measured on the assigned resources' calendar. For
   * example a delay of 86400000 is PT24H of calendar time, not of wall-clock time. The finish is
   * then snapped again with the resource scheduler.
   */
  @NotNull
  private ScheduledState levelingAdjustedState(SchedulingChange change, ScheduledState state, Map<ItemIdentity, Integer> assignmentMap, ZoneId resourceZone) {
    ScheduledState adjustedState = adjustState(change, state, assignmentMap, resourceZone);
    Long levelingDelay = state.getLevelingDelay();
    // A null or zero delay leaves the adjusted state as it is.
    if (levelingDelay == null || levelingDelay == 0)
      return adjustedState;
    CalendarScheduler scheduler = getResourceScheduler(change.getRowId(), assignmentMap, resourceZone);
    CalendarScheduler durationScheduler = getCalendarScheduler(assignmentMap, resourceZone);

    LocalDateTime start = null;
    LocalDateTime finish = null;
    ZoneId zoneId = change.getZoneId();
    Duration delayDuration = Duration.ofMillis(levelingDelay);
    if (adjustedState.getStart() != null) {
      long startBeforeDelay = durationScheduler.scheduleStartByFinish(adjustedState.getStart(), delayDuration);
      start = Instant.ofEpochMilli(startBeforeDelay).atZone(zoneId).toLocalDateTime();
    }
    if (adjustedState.getFinish() != null) {
      long finishBeforeDelay = scheduler.adjustFinish(durationScheduler.scheduleStartByFinish(adjustedState.getFinish(), delayDuration));
      finish = Instant.ofEpochMilli(finishBeforeDelay).atZone(zoneId).toLocalDateTime();
    }
    return new ScheduledState(start, finish, state.getMilestone(), null, state.getAutoSchedule(), state.getDuration());
  }

  /**
   * Converts each present date from the view zone to the resource zone, snaps start and finish to
   * working time, and returns them as local times in the view zone again.
   */
  @NotNull
  private ScheduledState adjustState(SchedulingChange change, ScheduledState state, Map<ItemIdentity, Integer> assignmentMap, ZoneId resourceZone) {
    ZoneId zoneId = change.getZoneId();
    long rowId = change.getRowId();
    // When both dates are set or the change's new state carries a duration, the plain work
    // calendar of the assigned resources is used; otherwise the capacity-aware resource scheduler
    // is used.
    CalendarScheduler scheduler = state.getStart() != null && state.getFinish() != null || change.getNewState().getDuration() != null ?
      getCalendarScheduler(assignmentMap, resourceZone) : getResourceScheduler(rowId, assignmentMap, resourceZone);
    LocalDateTime start = null;
    LocalDateTime finish = null;
    if (state.getStart() != null) {
      long adjustedStartTs = scheduler.adjustStart(convertZone(state.getStart(), zoneId, resourceZone));
      start = Instant.ofEpochMilli(adjustedStartTs).atZone(zoneId).toLocalDateTime();
    }
    if (state.getFinish() != null) {
      long adjustedFinishTs = scheduler.adjustFinish(convertZone(state.getFinish(), zoneId, resourceZone));
      finish = Instant.ofEpochMilli(adjustedFinishTs).atZone(zoneId).toLocalDateTime();
    }
    return new ScheduledState(start, finish, state.getMilestone(), null, state.getAutoSchedule(), state.getDuration());
  }

  /**
   * Runs after the first half has been stored, so it reads the stored dates back and rebuilds the
   * opposite end from them using the old span diff.
   */
  @NotNull
  private SchedulingChange getSecondHalfChange(ResourceAwareSchedulingChange change, CalendarScheduler h24Scheduler, CalendarScheduler normalScheduler, Duration diff, SchedulingSettings schedulingSettings) {
    long rowId = change.getRowId();
    ScheduledState newState = change.getNewState();
    ScheduledState oldState = change.getOldState();
    ZoneId resourceZone = change.getResourceZone();
    GanttAttributes attrs = getAttributes(LongOpenHashSet.createFrom(rowId)).get(rowId);
    ScheduledState secondHalfState;
    // A date-only bar moved wholly past its old finish had its finish set in the first half, so
    // the start is rebuilt here and trim-down is forced on below.
    boolean finishScheduledFirst = bothDateOnly(schedulingSettings, oldState) && schedulingStartAfterOldFinish(newState, oldState);
    if (isCalcStartByFinish(schedulingSettings) || finishScheduledFirst) {
      assert attrs.getManualFinish() != null;
      // The stored manual dates are read as resource-zone local times.
      long newFinishTs = timestamp(attrs.getManualFinish().getDateTime(), resourceZone);
      // The start is found by going back diff on the 24-hour calendar; for example three whole
      // days back from Thursday 00:00 gives Monday 00:00, which adjustStart may then move to
      // working time.
      long newStartTs = h24Scheduler.scheduleStartByFinish(newFinishTs, diff);
      long adjusted = normalScheduler.adjustStart(newStartTs);
      LocalDateTime newStart = Instant.ofEpochMilli(adjusted).atZone(change.getZoneId()).toLocalDateTime();
      secondHalfState = new ScheduledState(newStart, oldState.getFinish(), null, null, null, null);
    } else {
      assert attrs.getManualStart() != null;
      long newStartTs = timestamp(attrs.getManualStart().getDateTime(), resourceZone);
      // Otherwise the finish is found by going forward diff from the stored start and snapping it
      // to working time.
      long newFinishTs = h24Scheduler.scheduleFinish(newStartTs, diff);
      long adjusted = normalScheduler.adjustFinish(newFinishTs);
      LocalDateTime newFinish = Instant.ofEpochMilli(adjusted).atZone(change.getZoneId()).toLocalDateTime();
      secondHalfState = new ScheduledState(oldState.getStart(), newFinish, null, null, null, null);
    }
    return new ResourceAwareSchedulingChange(new SchedulingChange(rowId, change.getZoneId(), change.getType(),
      change.isTrimDownAllowed() || finishScheduledFirst, secondHalfState, oldState), resourceZone);
  }

  /**
   * Built on a full-day timeline for the assigned resources, so spans and shifts count every hour
   * of the day.
   */
  @NotNull
  private CalendarScheduler getUniformH24Scheduler(Map<ItemIdentity, Integer> assignmentMap, ZoneId resourceZone) {
    CalendarTimelineIndex index = myTimelineIndexProvider.fullDayForResources(assignmentMap.keySet());
    return new IndexedWorkCalendarScheduler(index, myPrecisionManager, resourceZone, false);
  }

  /**
   * Reads the row's attributes through the delegate to resolve its max capacity, then builds a
   * timeline index for the assigned resources at that capacity.
   */
  @NotNull
  private CalendarScheduler getResourceScheduler(long rowId, Map<ItemIdentity, Integer> assignmentMap, ZoneId resourceZone) {
    GanttAttributes attributes = getAttributes(LongOpenHashSet.createFrom(rowId)).get(rowId);
    double maxCapacity = myMaxCapacityResolver.resolveMaxCapacity(rowId, attributes.getMaxCapacity());
    CalendarTimelineIndex index = myTimelineIndexProvider.getForResources(assignmentMap.keySet(), maxCapacity);
    return new IndexedWorkCalendarScheduler(index, myPrecisionManager, resourceZone, true);
  }

  /**
   * Uses the combined work calendar that the resource settings provider returns for the
   * assignments.
   */
  @NotNull
  private CalendarScheduler getCalendarScheduler(Map<ItemIdentity, Integer> assignmentMap, ZoneId resourceZone) {
    WorkCalendar workCalendar = myResourceSettingsProvider.getCalendar(assignmentMap);
    return CalendarScheduler.createZonedCalendarScheduler(resourceZone, myPrecisionManager, workCalendar, myTimelineIndexProvider, true);
  }

  /**
   * True when the start field carries a time but the finish field is date-only; then the finish is
   * moved first and the start derived from it.
   */
  private static boolean isCalcStartByFinish(SchedulingSettings schedulingSettings) {
    return !schedulingSettings.getStart().isDateOnly() && schedulingSettings.getFinish().isDateOnly();
  }

  /**
   * Also needs both old dates, since the span between them is measured later.
   */
  private static boolean bothDateOnly(SchedulingSettings schedulingSettings, ScheduledState oldState) {
    return schedulingSettings.getStart().isDateOnly() && schedulingSettings.getFinish().isDateOnly() && oldState.getStart() != null && oldState.getFinish() != null;
  }

  /**
   * Compares calendar dates only: a new start on the day after the old finish counts, a later hour
   * on the same day does not.
   */
  private static boolean schedulingStartAfterOldFinish(ScheduledState newState, ScheduledState oldState) {
    return newState.getStart() != null && oldState.getFinish() != null && newState.getStart().toLocalDate().isAfter(oldState.getFinish().toLocalDate());
  }

  /**
   * Builds the first of the two updates, which moves only one end of the bar and keeps the other
   * at its old value.
   */
  @NotNull
  private SchedulingChange getFirstHalfChange(ResourceAwareSchedulingChange change, SchedulingSettings schedulingSettings) {
    ScheduledState newState = change.getNewState();
    ScheduledState oldState = change.getOldState();
    long rowId = change.getRowId();
    ZoneId resourceZone = change.getResourceZone();
    ZoneId viewZone = change.getZoneId();
    ScheduledState firstHalfState;

    // For a date-only bar moved past its old finish, the first half keeps the old start and moves
    // the finish, so the intermediate bar runs from old start to new finish instead of starting
    // after its finish.
    if (bothDateOnly(schedulingSettings, oldState) && schedulingStartAfterOldFinish(newState, oldState)) {
      final Map<ItemIdentity, Integer> assignmentMap = myAssignmentsMap.getOrDefault(myGanttItemIdResolver.toGanttItem(rowId), Collections.emptyMap());
      CalendarScheduler h24Scheduler = getUniformH24Scheduler(assignmentMap, resourceZone);
      CalendarScheduler normalScheduler = getResourceScheduler(rowId, assignmentMap, resourceZone);

      assert newState.getStart() != null && oldState.getFinish() != null && oldState.getStart() != null;
      Duration diff = h24Scheduler.diff(timestamp(oldState.getStart(), viewZone, resourceZone, Trimmer.DAY_START),
        timestamp(oldState.getFinish(), viewZone, resourceZone, Trimmer.MAYBE_NEXT_DAY_START));

      Instant newStart = Instant.ofEpochMilli(timestamp(newState.getStart(), viewZone));
      // With trim-down allowed the new start is cut to the start of its day; otherwise
      // MAYBE_NEXT_DAY_START is applied.
      Trimmer startTrimmer = change.isTrimDownAllowed() ? Trimmer.DAY_START : Trimmer.MAYBE_NEXT_DAY_START;
      Instant barStart = ZonedDateTime.ofInstant(newStart, resourceZone).with(startTrimmer.getAdjuster()).toInstant();
      // The finish is the trimmed new start plus the old 24-hour span, snapped to working time and
      // shown back in the view zone.
      Instant newFinish = Instant.ofEpochMilli(h24Scheduler.scheduleFinish(barStart.toEpochMilli(), diff));
      Instant adjustedFinish = Instant.ofEpochMilli(normalScheduler.adjustFinish(newFinish.toEpochMilli()));
      ZonedDateTime finishInView = ZonedDateTime.ofInstant(adjustedFinish, resourceZone).withZoneSameInstant(viewZone);

      firstHalfState = new ScheduledState(oldState.getStart(), finishInView.toLocalDateTime(),
        null, null, null, null);
    } else {
      // Otherwise the finish moves when the start is derived from it, and the start moves in every
      // other case.
      firstHalfState = isCalcStartByFinish(schedulingSettings) ?
        new ScheduledState(oldState.getStart(), newState.getFinish(), null, null, null, null) :
        new ScheduledState(newState.getStart(), oldState.getFinish(), null, null, null, null);
    }
    return new ResourceAwareSchedulingChange(new SchedulingChange(rowId, change.getZoneId(), change.getType(),
      change.isTrimDownAllowed(), firstHalfState, oldState), change.getResourceZone());
  }

  /**
   * True only when all four dates are present, both start and finish changed, both fields have a
   * spec and at least one of them trims; a resize that changes only one end returns false.
   */
  private static boolean shouldTrimStartAndFinish(SchedulingSettings schedulingSettings, ScheduledState newState, ScheduledState oldState) {
    SchedulingField start = schedulingSettings.getStart();
    SchedulingField finish = schedulingSettings.getFinish();
    return newState.getStart() != null && newState.getFinish() != null && oldState.getStart() != null && oldState.getFinish() != null &&
      !oldState.getStart().equals(newState.getStart()) && !oldState.getFinish().equals(newState.getFinish())
      && start.getSpec() != null && finish.getSpec() != null &&
      (start.shouldTrim() || finish.shouldTrim());
  }

  /**
   * Keeps the instant and changes the wall clock; for example 09:00 in UTC becomes 11:00 in a zone
   * at UTC+2.
   */
  private static LocalDateTime convertZone(LocalDateTime dateTime, ZoneId sourceZone, ZoneId targetZone) {
    return dateTime.atZone(sourceZone).withZoneSameInstant(targetZone).toLocalDateTime();
  }

  /**
   * The trimmer is applied after conversion, so day boundaries are those of the resource zone, not
   * of the view zone.
   */
  private static long timestamp(@NotNull LocalDateTime dateTime, ZoneId zone, ZoneId resourceZone, Trimmer trimmer) {
    return dateTime.atZone(zone).withZoneSameInstant(resourceZone)
      .with(trimmer.getAdjuster()).toInstant().toEpochMilli();
  }

  /**
   * Plain epoch milliseconds of the local time in the given zone, with no trimming.
   */
  private static long timestamp(LocalDateTime dateTime, ZoneId zone) {
    return dateTime.atZone(zone).toInstant().toEpochMilli();
  }
}
