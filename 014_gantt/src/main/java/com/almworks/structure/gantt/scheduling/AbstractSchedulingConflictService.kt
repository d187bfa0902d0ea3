/*
 * Resolves Gantt scheduling conflicts by converting a ConflictChange into a scheduling change,
 * passing it to a GanttUpdater, and calling unIgnoreConflicts for the row when the update returns
 * null or a valid result. resolveWithChange converts the change as given, with trim-down off.
 * respectLink first rebuilds the new state so milestones carry only the milestone value and other
 * bars carry a start or finish. It then sets trim-down by walking the row's calendar forward from
 * the defined start to the first range with nonzero capacity. The conversion function is injected;
 * the top-level toSchedulingChange matches its signature.
 */
package com.almworks.structure.gantt.scheduling

import com.almworks.integers.LongArray
import com.almworks.integers.LongOpenHashSet
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.calendar.Calendar
import com.almworks.structure.gantt.calendar.CalendarIterator
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.calendar.ZonedCalendar
import com.almworks.structure.gantt.calendar.ZonedDateTimeRange
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.index.ScheduleException
import com.almworks.structure.gantt.config.GanttServiceProvider
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.graph.Direction
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.resources.GanttAssignmentProvider
import com.almworks.structure.gantt.services.GanttUpdater
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.ConflictChange
import com.almworks.structure.gantt.services.change.GanttBarChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.ScheduledState
import com.almworks.structure.gantt.services.then
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.annotations.PublicApi
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Optional
import java.util.concurrent.atomic.AtomicReference
import com.almworks.structure.gantt.services.change.CompositeGanttChange
import com.almworks.structure.gantt.services.change.ForceAutoSchedulingChange
import com.almworks.structure.gantt.services.change.SchedulingChange
import com.almworks.structure.gantt.services.change.toSchedulingChangeType
import com.google.common.collect.ImmutableList

@PublicApi
abstract class AbstractSchedulingConflictService(
        private val ganttFeatures: GanttFeatures,
        private val i18n: I18n,
        private val toSchedulingChange: (ConflictChange, allowLossyTrimDown: Boolean, GanttFeatures) -> GanttChange
) : SchedulingConflictsService {

    /**
     * The allowLossyTrimDown argument is always false here; only respectLink can pass true.
     */
    override suspend fun resolveWithChange(gantt: IGantt, change: ConflictChange, updater: GanttUpdater): Result<GanttChange>? {
        val rowId = change.rowId
        val gantt1ConflictChange = toSchedulingChange(change, false, ganttFeatures)
        val result = gantt.updateAndUnIgnore(rowId, updater, gantt1ConflictChange)

        // A null result from the updater is returned as null through the safe call; otherwise the
        // block given to then produces a success with a null change.
        return result?.then {
            Result.success(null)
        }
    }

    override suspend fun respectLink(gantt: IGantt, change: ConflictChange, ctx: RespectLinkContext): Result<GanttChange>? {

        // if task is not a milestone, respectLink change should contain defined start or defined finish
        // or both, no matter what's current state

        // in case of milestone - only defined milestone can be used
        val definedStart = AtomicReference<LocalDateTime?>(change.newState.start)
        // Start and finish sit in mutable holders because the milestone branch below clears them
        // before they are read.
        val definedFinish = AtomicReference<LocalDateTime?>(change.newState.finish)
        val definedMilestone = change.newState.milestone

        val isMilestone = ctx.assembly.getType(change.rowId) == BarType.MILESTONE
        // A milestone bar ignores any start or finish in the request, so the rebuilt state keeps
        // only the milestone value.
        if (isMilestone) {
            // clear start and finish - only milestone should be used
            definedStart.set(null)
            definedFinish.set(null)
        }

        // && binds tighter than ||. A milestone fails only when it has no milestone value. Any
        // other bar fails only when both start and finish are null; a bar with just a finish
        // passes.
        if (isMilestone && definedMilestone === null || !isMilestone && definedStart.get() === null && definedFinish.get() === null) {
            logger.debug(AbstractSchedulingConflictServiceRespectLinkClosure2(gantt, isMilestone, definedMilestone, definedStart, definedFinish))
            return Result.fail(
                    Result.ErrorType.UPDATE_FAILURE,
                    ConflictChangeAction.RESPECT_LINK + " can't be applied without expected time value."
            )
        }

        val rowId = change.rowId
        try {
            // For milestones definedStart is null at this point, so shouldTrimDown returns false
            // and trim-down stays off.
            val allowTrimDown = shouldTrimDown(definedStart.get(), change, ctx)
            // Rebuilds the change with the cleared or kept start and finish; every other field is
            // copied from the request.
            val gantt1ConflictChange = ConflictChange(
                    rowId,
                    change.zoneId,
                    ganttFeatures,
                    change.conflictType,
                    change.action,
                    ScheduledState(
                            definedStart.get(),
                            definedFinish.get(),
                            definedMilestone,
                            change.newState.levelingDelay,
                            change.newState.autoSchedule,
                            change.newState.duration
                    ),
                    change.oldState
            )

            val gantt1Change = toSchedulingChange(gantt1ConflictChange, allowTrimDown, ganttFeatures)
            val result = gantt.updateAndUnIgnore(rowId, ctx.updater, gantt1Change)

            return result?.then(AbstractSchedulingConflictServiceRespectLinkClosure3(this, rowId, change))

        } catch (e: ScheduleException) {
            // A ScheduleException thrown anywhere in the try block is logged at debug level and
            // turned into an update failure with a localized message.
            logger.debug("Scheduling failed", e)
            return Result.fail(
                    Result.ErrorType.UPDATE_FAILURE,
                    i18n.getText("s.gantt.scheduling.conflict.iterating-for-too-long")
            )
        }

    }

    /**
     * Returns false when there is no start or when no available range is found. Otherwise the
     * closure applied to the found range and the zoned start decides the result.
     */
    private fun shouldTrimDown(dateTime: LocalDateTime?, change: GanttBarChange, ctx: RespectLinkContext): Boolean {
        return if (dateTime != null) {
            // The local start is placed in the change's zone, which can differ from the resource
            // zone used to build the calendar below.
            val zonedStart = dateTime.atZone(change.zoneId)

            val rowId = change.rowId
            getEarliestTaskRange(rowId, zonedStart, ctx)
                    .map(AbstractSchedulingConflictServiceShouldTrimDownClosure(zonedStart))
                    .orElse(false)

        } else {
            false
        }
    }

    /**
     * Returns the first calendar range, walking forward from dateTime, whose start has nonzero
     * capacity in the row's availability index. It returns empty if the walk runs out first.
     */
    private fun getEarliestTaskRange(rowId: Long,
                                     dateTime: ZonedDateTime,
                                     ctx: RespectLinkContext
    ): Optional<ZonedDateTimeRange> {

        val assignmentProvider = ctx.serviceProvider.assignmentProvider
        // getOrElse(0) takes the first entry's assignment, or DEFAULT_RESOURCES when the provider
        // returns no entries.
        val assignments = assignmentProvider.getAssignments(LongArray.create(rowId)).map {
            it.assignment
        }.getOrElse(0) { GanttAssignmentProvider.DEFAULT_RESOURCES }

        val maxCapacity = getMaxCapacity(ctx.serviceProvider, rowId)

        val zone: ZoneId
        val workCalendar: WorkCalendar
        val availabilityIndex: AvailabilityIndex

        if (assignments.isNotEmpty()) {
            // Only the first key in the assignment map's iteration order chooses the zone,
            // calendar and availability index.
            val firstResource = assignments.keys.iterator().next()
            zone = ctx.zoneProvider.getZone(firstResource)
            workCalendar = ctx.calendarProvider.getCalendar(firstResource)
            availabilityIndex = ctx.availabilityIndexProvider.getAvailabilityIndex(firstResource, maxCapacity)
        } else {
            zone = ctx.zoneProvider.defaultZone
            workCalendar = ctx.calendarProvider.defaultCalendar
            availabilityIndex = ctx.availabilityIndexProvider.getDefaultAvailabilityIndex(maxCapacity)
        }

        val calendar: Calendar = ZonedCalendar(workCalendar, zone)

        // walk forward from dateTime until a range with non-zero capacity is found
        val dummyIterator = CalendarIterator(calendar, dateTime, Direction.FORWARD)
        var firstAvailableZonedRange: ZonedDateTimeRange? = null

        // If the iterator yields nothing, firstAvailableZonedRange stays null.
        if (dummyIterator.hasNext()) {
            var inRange = true
            while (inRange && dummyIterator.hasNext()) {
                val zonedRange = dummyIterator.next()
                firstAvailableZonedRange = zonedRange

                val startTimeStamp = zonedRange.start.toInstant().toEpochMilli()
                val capacityAtRange = availabilityIndex.getCapacityAt(startTimeStamp)

                // Capacity is sampled only at each range's start instant. For example, if ranges
                // come back with capacities 0, 0 and 2, the loop stops on the third and returns
                // it.
                inRange = capacityAtRange == 0.0
            }

            // The loop ended because the ranges ran out while the last one still had zero
            // capacity, so no usable range exists.
            if (inRange) {
                firstAvailableZonedRange = null // not found
            }
        }

        return Optional.ofNullable(firstAvailableZonedRange)
    }

    private fun getMaxCapacity(serviceProvider: GanttServiceProvider<*, *>, rowId: Long): Double {
        val attributeProvider = serviceProvider.attributeProvider

        val attributes = attributeProvider.getAttributes(LongOpenHashSet.createFrom(rowId)).getValue(rowId)
        // The resolver receives the row's own maxCapacity attribute, and the result sizes the
        // availability index lookups above.
        return serviceProvider.maxCapacityResolver.resolveMaxCapacity(rowId, attributes.maxCapacity)
    }

    /**
     * An invalid result leaves conflicts ignored. The updater's result is returned unchanged in
     * every case.
     */
    private suspend fun IGantt.updateAndUnIgnore(rowId: Long, updater: GanttUpdater, change: GanttChange): Result<GanttChange>? {
        val res = updater.update(change)
        if (res == null || res.isValid) {
            unIgnoreConflicts(this, rowId)
        }
        return res
    }

    /**
     * The logger records the respectLink failures: the missing-value case and ScheduleException.
     */
    private val logger = createLogger()
}

/**
 * Builds a SchedulingChange from the conflict's action, zone and both states, with the trim-down
 * flag passed through.
 */
fun toSchedulingChange(change: ConflictChange, trimDownAllowed: Boolean, ganttFeatures: GanttFeatures): GanttChange {
    val schedulingChange = SchedulingChange(change.rowId,
            change.zoneId,
            change.action.toSchedulingChangeType(),
            trimDownAllowed,
            change.newState,
            change.oldState
    )
    // When the autoSchedule flag differs between the old and new state, for example false to true,
    // the scheduling change is followed by a ForceAutoSchedulingChange in a composite. That second
    // change is created with true whichever way the flag changed.
    return if (change.newState.autoSchedule != change.oldState.autoSchedule) {
        CompositeGanttChange(
                change.zoneId,
                ganttFeatures,
                ImmutableList.of(
                        schedulingChange,
                        ForceAutoSchedulingChange(change.rowId, change.zoneId, true)
                )
        )
    } else {
        schedulingChange
    }
}
