/*
 * Wraps another bar attribute provider and adds resource-aware behaviour on both reads and writes.
 * On reads, getAttributes takes the delegate's attributes and re-expresses start, finish,
 * milestone and resolution in the zone of the row's assigned resources, filling a missing estimate
 * from a per-slice default. On writes, update sends non-scheduling changes straight to the
 * delegate. Scheduling changes are first snapped to resource calendars and timelines. A MOVE that
 * needs trimming is split into two delegate updates: the second half is derived from the manual
 * dates stored by the first, so the first must be applied before the second is built.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.CalendarScheduler
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler
import com.almworks.structure.gantt.calendar.index.ScheduleException
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttConfigBean
import com.almworks.structure.gantt.config.GanttServiceProvider
import com.almworks.structure.gantt.config.MaxCapacityResolver
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.config.Trimmer
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.precision.PrecisionManager
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.EstimateChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.ResourceAwareSchedulingChange
import com.almworks.structure.gantt.services.change.ScheduledState
import com.almworks.structure.gantt.services.change.SchedulingChange
import com.almworks.structure.gantt.services.change.SchedulingChangeType
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

import org.apache.commons.lang3.tuple.Pair
import org.slf4j.Logger

/**
 * Supports scheduling (and resource leveling)
 */
@PublicApi
class ResourceAwareBarAttributeProvider(serviceProvider: GanttServiceProvider<*, *>,
                                        private val assignmentsMap: Map<GanttId, Map<ItemIdentity, Int>>,
                                        private val timelineIndexProvider: TimelineIndexProvider
) : BarAttributeProvider {

    /**
     * Each service is taken once from the service provider at construction. The delegate receives
     * every read and every write that this class forwards.
     */
    private val delegate: BarAttributeProvider = serviceProvider.attributeProvider
    private val idResolver: GanttItemIdResolver = serviceProvider.itemIdResolver
    private val estimateProviderFactory: EstimateProviderFactory<*> = serviceProvider.estimateProviderFactory
    private val precisionManager: PrecisionManager = serviceProvider.precisionManager
    private val maxCapacityResolver: MaxCapacityResolver = serviceProvider.maxCapacityResolver
    private val config: Config<out GanttConfigBean> = serviceProvider.config
    private val resourceSettingsProvider: DefaultsAwareResourceSettingsProvider = serviceProvider.resourceSettingsProvider
    private val logger: Logger = createLogger(this)

    /**
     * Default estimates are built once per call for all slice parameters, not once per row. The
     * delegate's rows are then converted one by one, so the result has exactly the delegate's
     * keys.
     */
    override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> {
        val defaultEstimates = config.associateSliceParams { sliceSettings: SliceParams ->
            val settings = config.getEstimationSettings(sliceSettings)
            val provider = estimateProviderFactory.createProvider(settings)
            provider.defaultEstimate
        }
        return delegate.getAttributes(rows).mapValues { (rowId, attributes) ->
            convertAttributesTimeZone(rowId, attributes, defaultEstimates)
        }
    }

    /**
     * Each date is converted by the scheduling field configured for it, using the row's manual
     * value and the resource zone. Duration is copied through unchanged.
     */
    private fun convertAttributesTimeZone(
        rowId: Long,
        attributes: GanttAttributes,
        defaultEstimates: Map<SliceParams, Duration>
    ): GanttAttributes {
        val resourceZone = resourceSettingsProvider.getZone(getAssignments(rowId))

        val manualStart = attributes.manualStart
        val manualFinish = attributes.manualFinish
        val manualMilestone = attributes.milestoneDate

        val schedulingSettings = config.getSchedulingSettings(rowId)
        val start = schedulingSettings.start
        // The resolution field stands in for the finish field only when canUseResolutionFinish
        // accepts the current manual start and finish.
        val finish =
            if (schedulingSettings.canUseResolutionFinish(manualStart?.dateTime, manualFinish?.dateTime))
                schedulingSettings.resolutionFinish
            else schedulingSettings.finish

        val milestone = schedulingSettings.milestone
        val resolution = schedulingSettings.resolutionFinish

        val newStart = start.convertZoneAndTrim(manualStart, attributes.isSprintUsed, resourceZone)
        val newFinish = finish.convertZoneAndTrim(manualFinish, attributes.isSprintUsed, resourceZone)
        // Milestone and resolution dates always pass false for the sprint flag. Start and finish
        // pass the row's isSprintUsed value.
        val newMilestone = milestone.convertZoneAndTrim(manualMilestone, false, resourceZone)
        val newResolution =
            resolution.convertZoneAndTrim(attributes.resolutionDate, false, resourceZone)

        val estimate: Pair<Duration?, Boolean> = getEstimate(rowId, attributes, defaultEstimates)
        val duration = attributes.duration

        // The builder starts from a copy of the delegate's attributes, so every attribute not
        // overridden here keeps the delegate's value.
        return GanttAttributesBuilder.of(attributes)
            .estimate(estimate.left)
            .duration(duration)
            .defaultEstimateUsed(estimate.right)
            .start(newStart)
            .finish(newFinish)
            .milestoneDate(newMilestone)
            .resolutionDate(newResolution)
            .build()
    }

    /**
     * The default is chosen only when the row has no estimate, and the flag is then true even if
     * no default exists for the row's slice parameters. For example, a null estimate with no map
     * entry yields (null, true), and an estimate of 3h yields (3h, false).
     */
    private fun getEstimate(
        rowId: Long,
        attributes: GanttAttributes,
        defaultEstimates: Map<SliceParams, Duration>
    ): Pair<Duration?, Boolean> {
        val defaultEstimate = defaultEstimates[config.getParams(rowId)]
        var defaultEstimateUsed = false
        var estimate = attributes.estimate
        if (estimate == null) {
            estimate = defaultEstimate
            defaultEstimateUsed = true
        }
        return Pair.of(estimate, defaultEstimateUsed)
    }


    /**
     * Only ScheduleException is turned into an UPDATE_FAILURE result carrying its message, after a
     * debug log. Any other exception propagates to the caller.
     */
    override suspend fun update(change: GanttChange): Result<GanttChange>? {
        return if (change is SchedulingChange) {
            try {
                schedulingUpdate(change)
            } catch (e: ScheduleException) {
                logger.debug("Schedule Exception", e)
                Result.fail(Result.ErrorType.UPDATE_FAILURE, e.message)
            }
        } else {
            delegate.update(change)
        }
    }

    /**
     * Assignments and resource zone are resolved once. The change is snapped to calendars before
     * any decision, so both branches below work on adjusted dates.
     */
    private suspend fun schedulingUpdate(change: SchedulingChange): Result<GanttChange>? {
        val rowId = change.rowId
        val assignmentMap = getAssignments(rowId)
        val resourceZone = resourceSettingsProvider.getZone(assignmentMap)
        val adjustedChange = adjustedChange(change, assignmentMap, resourceZone)

        val newState = adjustedChange.newState
        val oldState = adjustedChange.oldState
        val zoneId = adjustedChange.zoneId
        val schedulingSettings = config.getSchedulingSettings(adjustedChange.rowId)

        // The two-step path runs only for MOVE changes where shouldTrimStartAndFinish holds. Every
        // other case goes through the single delegate update in the else branch.
        return if (change.type == SchedulingChangeType.MOVE && shouldTrimStartAndFinish(schedulingSettings, newState, oldState)) {
            val firstChange = getFirstHalfChange(adjustedChange, schedulingSettings)
            // A null result from the first half ends the whole update with null, and the second
            // half is never sent.
            delegate.update(firstChange)
                ?: return null
            // The initial duration is the old bar's length on a full-day timeline. The old start
            // is trimmed with DAY_START and the old finish with MAYBE_NEXT_DAY_START, both in the
            // resource zone.
            val uniformScheduler = getUniformH24Scheduler(assignmentMap, resourceZone)
            val scheduler = getResourceScheduler(rowId, assignmentMap, resourceZone)
            // If assertions are disabled, the !! that follows still throws when the old start is
            // null.
            assert(oldState.start != null)
            val startTs = timestamp(oldState.start!!, zoneId, resourceZone, Trimmer.DAY_START)
            assert(oldState.finish != null)
            val initialDuration = uniformScheduler.diff(
                startTs,
                timestamp(oldState.finish!!, zoneId, resourceZone, Trimmer.MAYBE_NEXT_DAY_START)
            )
            val secondHalfChange =
                getSecondHalfChange(adjustedChange, uniformScheduler, scheduler, initialDuration, schedulingSettings)
            val secondHalfResult = delegate.update(secondHalfChange)
            // Only the second result's nullness is used here. The returned new state is rebuilt
            // from the manual start and finish re-read after both halves, while milestone,
            // autoSchedule and duration come from the requested state and the leveling delay is
            // cleared.
            secondHalfResult?.let {
                var modifiedState = newState
                val attributes = getAttributes(LongOpenHashSet.createFrom(rowId)).getValue(rowId)
                val start = attributes.manualStart
                val finish = attributes.manualFinish
                if (start != null && finish != null) {
                    modifiedState = ScheduledState(start.dateTime, finish.dateTime, newState.milestone, null, newState.autoSchedule, newState.duration)
                }
                Result.success(
                    SchedulingChange(
                        rowId,
                        zoneId,
                        adjustedChange.type,
                        change.isTrimDownAllowed,
                        oldState,
                        modifiedState
                    )
                )
            }
        } else {
            delegate.update(adjustedChange)?.flatMap(ResourceAwareBarAttributeProviderSchedulingUpdateClosure2(adjustedChange))
        }
    }

    /**
     * canApply is answered by the delegate alone.
     */
    override fun canApply(change: EstimateChange) = delegate.canApply(change)

    /**
     * CLEAR_FIELDS gets leveling applied to its new state, SET_FIELDS keeps both states as given,
     * and any other type snaps the new state without leveling. The old state is leveling-adjusted
     * for every type except SET_FIELDS.
     */
    private fun adjustedChange(
        change: SchedulingChange,
        assignmentMap: Map<ItemIdentity, Int>,
        resourceZone: ZoneId
    ): ResourceAwareSchedulingChange {
        val rowId = change.rowId

        val adjustedNewState = when (change.type) {
            SchedulingChangeType.CLEAR_FIELDS -> levelingAdjustedState(change, change.newState, assignmentMap, resourceZone)
            SchedulingChangeType.SET_FIELDS -> change.newState
            else -> adjustState(change, change.newState, assignmentMap, resourceZone)
        }

        val adjustedOldState: ScheduledState = change.oldState.takeIf { change.type == SchedulingChangeType.SET_FIELDS }
            ?: levelingAdjustedState(change, change.oldState, assignmentMap, resourceZone)

        val adjustedChange = SchedulingChange(
            rowId, change.zoneId, change.type, change.isTrimDownAllowed, adjustedNewState,
            adjustedOldState
        )
        return ResourceAwareSchedulingChange(adjustedChange, resourceZone)
    }

    /**
     * First snaps the dates with adjustState. A null or zero leveling delay returns that snapped
     * state as is. Otherwise each present date is passed to scheduleStartByFinish with the delay
     * as a duration on the resource calendar, and the finish is also snapped by the resource
     * timeline.
     */
    private fun levelingAdjustedState(
        change: SchedulingChange, state: ScheduledState,
        assignmentMap: Map<ItemIdentity, Int>, resourceZone: ZoneId
    ): ScheduledState {

        val adjustedState = adjustState(change, state, assignmentMap, resourceZone)
        val levelingDelay = state.levelingDelay
        if (levelingDelay != null && levelingDelay != 0L) {
            val scheduler = getResourceScheduler(change.rowId, assignmentMap, resourceZone)
            val calendarScheduler = getCalendarScheduler(assignmentMap, resourceZone)

            var start: LocalDateTime? = null
            var finish: LocalDateTime? = null
            val suitableZone = change.zoneId
            val ms = Duration.ofMillis(levelingDelay)
            if (adjustedState.start != null) {
                val startTs = calendarScheduler.scheduleStartByFinish(
                    adjustedState.start, ms
                )
                // The epoch millis are rendered back in the change's view zone, so the returned
                // dates keep the zone the caller sent.
                start = Instant.ofEpochMilli(startTs).atZone(suitableZone).toLocalDateTime()
            }
            if (adjustedState.finish != null) {
                val finishInUr = scheduler.adjustFinish(
                    calendarScheduler.scheduleStartByFinish(adjustedState.finish, ms)
                )
                finish = Instant.ofEpochMilli(finishInUr).atZone(suitableZone).toLocalDateTime()
            }
            // The leveling delay is set to null because it has already been applied to start and
            // finish.
            return ScheduledState(start, finish, state.milestone, null, state.autoSchedule, state.duration)
        }
        return adjustedState
    }

    /**
     * Dates are moved from the view zone into the resource zone, snapped, and then shown again in
     * the view zone. The leveling delay is dropped from the result.
     */
    private fun adjustState(change: SchedulingChange, state: ScheduledState, assignmentMap: Map<ItemIdentity, Int>, resourceZone: ZoneId): ScheduledState {
        val zoneId = change.zoneId
        val rowId = change.rowId

        // The calendar scheduler is used when this state has both dates, or when the change's new
        // state has a duration, even while the old state is being adjusted. Otherwise the
        // capacity-aware resource timeline is used.
        val scheduler = if (state.start != null && state.finish != null || change.newState.duration != null)
            getCalendarScheduler(assignmentMap, resourceZone)
        else getResourceScheduler(rowId, assignmentMap, resourceZone)

        var start: LocalDateTime? = null
        var finish: LocalDateTime? = null
        if (state.start != null) {
            val startTs: Long = scheduler.adjustStart(convertZone(state.start, zoneId, resourceZone))
            start = Instant.ofEpochMilli(startTs).atZone(zoneId).toLocalDateTime()
        }
        if (state.finish != null) {
            val finishTs: Long = scheduler.adjustFinish(convertZone(state.finish, zoneId, resourceZone))
            finish = Instant.ofEpochMilli(finishTs).atZone(zoneId).toLocalDateTime()
        }
        return ScheduledState(start, finish, state.milestone, null, state.autoSchedule, state.duration)
    }

    /**
     * Runs after the first half has been stored and reads the row's manual dates back, so it
     * depends on the delegate having saved them.
     */
    private fun getSecondHalfChange(
        change: ResourceAwareSchedulingChange,
        uniformScheduler: CalendarScheduler,
        scheduler: CalendarScheduler,
        initialDuration: Duration,
        schedulingSettings: SchedulingSettings
    ): SchedulingChange {
        val rowId = change.rowId
        val newState = change.newState
        val oldState = change.oldState
        val resourceZone = change.resourceZone

        val attrs = getAttributes(LongOpenHashSet.createFrom(rowId)).getValue(rowId)

        // Both fields are date-only and the bar was moved wholly past its old finish. In that case
        // the first half has already placed the finish, so the start is now derived from it.
        val finishScheduledFirst = bothDateOnly(schedulingSettings, oldState) && schedulingStartAfterOldFinish(newState, oldState)

        val secondHalfState: ScheduledState
        // The start is placed initialDuration before the stored finish on the full-day timeline,
        // then snapped to the resource timeline.
        if (isCalcStartByFinish(schedulingSettings) || finishScheduledFirst) { //calculate start by finish
            assert(attrs.manualFinish != null)
            val finishTs = timestamp(attrs.manualFinish!!.dateTime, resourceZone)
            val startTs = uniformScheduler.scheduleStartByFinish(finishTs, initialDuration)
            val startInUr: Long = scheduler.adjustStart(startTs)
            val newStart: LocalDateTime = Instant.ofEpochMilli(startInUr).atZone(change.zoneId).toLocalDateTime()
            secondHalfState = ScheduledState(newStart, oldState.finish, null, null, null, null)
        } else {
            // The finish is placed initialDuration after the stored start on the full-day
            // timeline, then snapped to the resource timeline.
            assert(attrs.manualStart != null)
            val startTs = timestamp(attrs.manualStart!!.dateTime, resourceZone)
            val finishTs = uniformScheduler.scheduleFinish(startTs, initialDuration)
            val finishInUr: Long = scheduler.adjustFinish(finishTs)
            val newFinish: LocalDateTime = Instant.ofEpochMilli(finishInUr).atZone(change.zoneId).toLocalDateTime()
            secondHalfState = ScheduledState(oldState.start, newFinish, null, null, null, null)
        }

        return ResourceAwareSchedulingChange(
            SchedulingChange(
                rowId,
                change.zoneId,
                change.type,
                change.isTrimDownAllowed || finishScheduledFirst,
                secondHalfState,
                oldState
            ),
            resourceZone
        )
    }

    /**
     * Builds a full-day timeline for the assigned resources only, which gives a uniform measure of
     * duration that ignores their working hours.
     */
    private fun getUniformH24Scheduler(assignmentMap: Map<ItemIdentity, Int>, resourceZone: ZoneId): CalendarScheduler {
        val timeline = timelineIndexProvider.fullDayForResources(assignmentMap.keys)
        return IndexedWorkCalendarScheduler(timeline, precisionManager, resourceZone, false)
    }

    /**
     * Each call re-reads the row's attributes through getAttributes to resolve max capacity, which
     * also rebuilds all default estimates.
     */
    private fun getResourceScheduler(rowId: Long, assignmentMap: Map<ItemIdentity, Int>, resourceZone: ZoneId): CalendarScheduler {
        val attrs = getAttributes(LongOpenHashSet.createFrom(rowId)).getValue(rowId)
        val maxCapacity = maxCapacityResolver.resolveMaxCapacity(rowId, attrs.maxCapacity)
        val timelineIndex = timelineIndexProvider.getForResources(assignmentMap.keys, maxCapacity)
        return IndexedWorkCalendarScheduler(timelineIndex, precisionManager, resourceZone, true)
    }

    private fun getCalendarScheduler(assignmentMap: Map<ItemIdentity, Int>, resourceZone: ZoneId): CalendarScheduler {
        val calendar = resourceSettingsProvider.getCalendar(assignmentMap)
        return CalendarScheduler.createZonedCalendarScheduler(resourceZone, precisionManager, calendar, timelineIndexProvider, true)
    }

    /**
     * True when the start field carries a time but the finish field is date-only. In that mode the
     * finish moves first and the start follows it.
     */
    private fun isCalcStartByFinish(schedulingSettings: SchedulingSettings) =
        !schedulingSettings.start.isDateOnly && schedulingSettings.finish.isDateOnly

    /**
     * Requires the old state to have both dates, so the callers can use them after this check.
     */
    private fun bothDateOnly(schedulingSettings: SchedulingSettings, oldState: ScheduledState) =
        schedulingSettings.start.isDateOnly &&
                schedulingSettings.finish.isDateOnly &&
                oldState.start != null &&
                oldState.finish != null

    /**
     * Compares calendar dates only. A new start at 09:00 the day after an old finish at 23:00 is
     * true, while a new start later on the same day is false.
     */
    private fun schedulingStartAfterOldFinish(newState: ScheduledState, oldState: ScheduledState) =
        newState.start != null &&
                oldState.finish != null &&
                newState.start.toLocalDate().isAfter(oldState.finish.toLocalDate())

    /**
     * For a date-only bar moved past its old finish, the new finish is computed from the trimmed
     * new start plus the old duration. Otherwise only the leading end moves: the finish in
     * start-by-finish mode, else the start. getSecondHalfChange moves the other end.
     */
    private fun getFirstHalfChange(change: ResourceAwareSchedulingChange, schedulingSettings: SchedulingSettings): SchedulingChange {
        val newState = change.newState
        val oldState = change.oldState
        val rowId = change.rowId
        val resourceZone = change.resourceZone
        val viewZone = change.zoneId

        val firstHalfState = if (bothDateOnly(schedulingSettings, oldState) && schedulingStartAfterOldFinish(newState, oldState)) {
            val assignmentMap = getAssignments(rowId)
            val uniformScheduler = getUniformH24Scheduler(assignmentMap, resourceZone)
            val scheduler = getResourceScheduler(rowId, assignmentMap, resourceZone)

            assert(newState.start != null && oldState.finish != null && oldState.start != null)
            val startTs = timestamp(oldState.start!!, viewZone, resourceZone, Trimmer.DAY_START)
            val initialDuration =
                uniformScheduler.diff(startTs, timestamp(oldState.finish!!, viewZone, resourceZone, Trimmer.MAYBE_NEXT_DAY_START))
            // The new start is read in the view zone, then trimmed in the resource zone. DAY_START
            // is used if trimming down is allowed, else MAYBE_NEXT_DAY_START.
            val startMillis = timestamp(newState.start!!, viewZone)
            var start = Instant.ofEpochMilli(startMillis)
            val trimmer = if (change.isTrimDownAllowed) Trimmer.DAY_START else Trimmer.MAYBE_NEXT_DAY_START
            start = ZonedDateTime.ofInstant(start, resourceZone).with(trimmer.adjuster).toInstant()
            var finishTs: Long = uniformScheduler.scheduleFinish(start.toEpochMilli(), initialDuration)
            finishTs = scheduler.adjustFinish(finishTs)
            val finishInstant = Instant.ofEpochMilli(finishTs)
            val finish = ZonedDateTime.ofInstant(finishInstant, resourceZone).withZoneSameInstant(viewZone)
            ScheduledState(oldState.start, finish.toLocalDateTime(), null, null, null, null)
        } else {
            if (isCalcStartByFinish(schedulingSettings)) {
                ScheduledState(oldState.start, newState.finish, null, null, null, null)
            } else {
                ScheduledState(newState.start, oldState.finish, null, null, null, null)
            }
        }

        return ResourceAwareSchedulingChange(
            SchedulingChange(rowId, change.zoneId, change.type, change.isTrimDownAllowed, firstHalfState, oldState),
            change.resourceZone
        )
    }


    /**
     * A row with no entry in assignmentsMap gets an empty map, so zone, calendar and timelines are
     * requested with no resources.
     */
    private fun getAssignments(rowId: Long): Map<ItemIdentity, Int> = assignmentsMap.getOrDefault(idResolver.toGanttItem(rowId), emptyMap())

    /**
     * True only when all four dates exist, both ends changed, both fields have a spec, and at
     * least one field trims. For example, moving only the start returns false.
     */
    private fun shouldTrimStartAndFinish(schedulingSettings: SchedulingSettings, newState: ScheduledState, oldState: ScheduledState): Boolean {
        val start: SchedulingField = schedulingSettings.start
        val finish: SchedulingField = schedulingSettings.finish
        return newState.start != null &&
                newState.finish != null &&
                oldState.start != null &&
                oldState.finish != null &&
                oldState.start != newState.start &&
                oldState.finish != newState.finish &&
                start.spec != null &&
                finish.spec != null &&
                (start.shouldTrim() || finish.shouldTrim())
    }

    /**
     * Keeps the instant and changes the wall clock. For example, 10:00 in UTC becomes 11:00 in
     * Europe/Berlin in winter.
     */
    private fun convertZone(dateTime: LocalDateTime, sourceZone: ZoneId, targetZone: ZoneId): LocalDateTime {
        return dateTime.atZone(sourceZone).withZoneSameInstant(targetZone).toLocalDateTime()
    }

    /**
     * The trimmer is applied after the conversion, so day boundaries are those of the resource
     * zone and not of the view zone.
     */
    private fun timestamp(dateTime: LocalDateTime, zone: ZoneId, resourceZone: ZoneId, trimmer: Trimmer): Long {
        return dateTime.atZone(zone)
            .withZoneSameInstant(resourceZone)
            .with(trimmer.adjuster)
            .toInstant()
            .toEpochMilli()
    }

    /**
     * Reads the wall-clock time in the given zone with no trimming.
     */
    private fun timestamp(dateTime: LocalDateTime, zone: ZoneId): Long {
        return dateTime.atZone(zone).toInstant().toEpochMilli()
    }

}
