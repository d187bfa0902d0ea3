/*
 * Resolves a link conflict for one row by moving its bar to the start, finish or milestone time
 * that the user action supplies, and fails when the needed time is missing. It first builds a
 * work-calendar index window around the supplied dates. It then decides how adjusted dates are
 * trimmed by finding the first working range, at or after the requested start, in which the row's
 * resource has capacity. Next it asks the row's scheduling settings for adjusted start, finish and
 * milestone changes. Finally it un-ignores the conflict and clears any leveling delay.
 */
package com.almworks.structure.gantt.action.user.handler

import java.time.Duration
import java.time.temporal.ChronoUnit
import com.almworks.integers.LongArray
import com.almworks.integers.LongOpenHashSet
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.action.clearLevelingDelay
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.ConflictResolutionAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.calendar.CalendarIterator
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.calendar.ZonedCalendar
import com.almworks.structure.gantt.calendar.ZonedDateTimeRange
import com.almworks.structure.gantt.calendar.index.TimelineAndAvailabilityIndexProviderImpl
import com.almworks.structure.gantt.calendar.index.WorkCalendarIndexFactory
import com.almworks.structure.gantt.config.Trimmer
import com.almworks.structure.gantt.graph.Direction
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.resources.GanttAssignmentProvider
import com.almworks.structure.gantt.scheduling.ConflictChangeAction
import com.almworks.structure.gantt.services.Result
import org.apache.commons.lang3.ObjectUtils
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Optional
import kotlin.reflect.KClass

/**
 * Ten 365-day years, so leap days are not counted; used as the forward extent of the calendar
 * index window.
 */
internal val YEAR_10: Duration = Duration.of(365 * 10L, ChronoUnit.DAYS)

/**
 * One 365-day year, used as the backward extent of the calendar index window.
 */
private val YEAR_1: Duration = Duration.of(365L, ChronoUnit.DAYS)

class RespectLinkConflictResolutionActionHandler(
    private val assemblyProvider: GanttAssemblyProvider
) : UserActionHandler<ConflictResolutionAction.RespectLink> {
  private val logger = createLogger()

  override val actionType: KClass<ConflictResolutionAction.RespectLink> = ConflictResolutionAction.RespectLink::class

  override suspend fun handle(
      userAction: ConflictResolutionAction.RespectLink,
      context: UserActionContext<*, *>
  ): Result<SequenceUpdate> {
    // Destructuring goes by component order, so this relies on RespectLink declaring row id,
    // start, finish, milestone and zone in that order.
    val (rowId, startDate, finishDate, milestoneDate, zoneId) = userAction
    val updates = SequenceUpdate()

    val schedulingSettings = context.config.getSchedulingSettings(rowId)
    val assembly = assemblyProvider.get(context.gantt)
    val isMilestone = assembly.getType(rowId) == BarType.MILESTONE
    // Because && binds tighter than ||, this fails a milestone with no milestone date, or a
    // non-milestone with neither start nor finish; a task with only a finish date passes.
    if (isMilestone && milestoneDate == null
        || !isMilestone && startDate == null && finishDate == null
        ) {
      // The message is built by the closure object passed here, not inline.
      logger.debug(
          RespectLinkConflictResolutionActionHandlerHandleClosure2(startDate, finishDate, milestoneDate, isMilestone)
      )

      return Result.fail(
          Result.ErrorType.UPDATE_FAILURE,
          "${ConflictChangeAction.RESPECT_LINK} can't be applied without expected time value."
      )
    }

    // A milestone's start is dropped, so shouldTrimDown returns false for it; finish is kept even
    // for milestones.
    val start = if (!isMilestone) startDate else null
    val finish = finishDate

    // Window choice: with both dates it is exactly start to finish; with neither it runs from
    // midnight of the gantt's start day, minus one year to plus ten years; with one date it spans
    // that date minus 365 days to plus 3650 days.
    val factory = if (start != null && finish != null) {
      WorkCalendarIndexFactory(start.atZone(zoneId), finish.atZone(zoneId))
    } else if (start == null && finish == null) {
      val date = context.gantt.startDate.atTime(LocalTime.MIN).atZone(zoneId)
      WorkCalendarIndexFactory(date.minus(YEAR_1), date.plus(YEAR_10))
    } else {
      // The !! cannot fail here, because this branch is reached only when exactly one of start and
      // finish is non-null.
      val date = ObjectUtils.firstNonNull(start, finish)!!.atZone(zoneId)
      WorkCalendarIndexFactory(date.minus(YEAR_1), date.plus(YEAR_10))
    }
    val resourceSettingsProvider = context.resourceSettingsProvider
    // The same resource settings provider fills all three provider roles of the index provider.
    val indexesProvider = TimelineAndAvailabilityIndexProviderImpl(
        resourceSettingsProvider,
        factory,
        resourceSettingsProvider,
        resourceSettingsProvider
    )
    // DAY_START is chosen only when the first working range with capacity begins no earlier, in
    // local time of day, than the requested start; otherwise MAYBE_NEXT_DAY_START is used.
    val shouldTrimDown = shouldTrimDown(start, userAction, context, indexesProvider)
    val trimmer = if (shouldTrimDown) {
      Trimmer.DAY_START
    } else {
      Trimmer.MAYBE_NEXT_DAY_START
    }
    val scheduler = context.getBarScheduler(rowId)
    // This uses the raw startDate, not the milestone-filtered start; a null change from the
    // settings is skipped, not added.
    startDate?.let {
      schedulingSettings.createAdjustedStartChange(rowId, it, zoneId, context, scheduler, trimmer)
          ?.let(updates::addChange)
    }
    finishDate?.let {
      schedulingSettings.createAdjustedFinishChange(rowId, it, zoneId, context, scheduler, trimmer)
          ?.let(updates::addChange)
    }
    milestoneDate?.let {
      schedulingSettings.createAdjustedMilestoneChange(
          rowId, it, zoneId, context, scheduler, trimmer
      )?.let(updates::addChange)
    }

    // These two changes are added whatever dates were supplied; listOfNotNull drops either one
    // when it is null.
    updates.addChanges(listOfNotNull(
        context.conflictChangeFactory.unignore(rowId),
        clearLevelingDelay(rowId, context)
    ))

    return Result.success(updates)
  }

  // Returns false when there is no start, or when no working range with capacity is found from the
  // start onward.
  private fun shouldTrimDown(
      dateTime: LocalDateTime?,
      action: ConflictResolutionAction.RespectLink,
      ctx: UserActionContext<*, *>,
      availabilityIndexProvider: TimelineAndAvailabilityIndexProviderImpl
  ): Boolean {
    if (dateTime == null) return false
    val zonedStart = dateTime.atZone(action.zoneId)
    val rowId = action.rowId
    return getEarliestTaskRange(
        rowId, zonedStart, ctx, availabilityIndexProvider
    ).map(RespectLinkConflictResolutionActionHandlerShouldTrimDownClosure(zonedStart)).orElse(false)
  }

  // Walks the row's working calendar forward from dateTime and returns the first range whose
  // capacity at its start instant is not exactly zero. The calendar, zone and availability index
  // come from the first resource, or from the defaults when there is none.
  private fun getEarliestTaskRange(
      rowId: Long,
      dateTime: ZonedDateTime,
      ctx: UserActionContext<*, *>,
      availabilityIndexProvider: TimelineAndAvailabilityIndexProviderImpl
  ): Optional<ZonedDateTimeRange> {
    val assignments =
      ctx.assignmentProvider.getAssignments(LongArray.create(rowId))
    // Only the first assignment record is consulted; when there are no records, the default
    // resources are used instead.
    val assignment = if (assignments.size > 0) {
      assignments[0].assignment
    } else {
      GanttAssignmentProvider.DEFAULT_RESOURCES
    }
    val maxCapacity = getMaxCapacity(ctx, rowId)
    val zoneId: ZoneId
    val workCalendar: WorkCalendar
    val availabilityIndex = if (assignment.isNotEmpty()) {
      // The first key in the map's iteration order is taken as the resource for calendar, zone and
      // availability.
      val firstResource = assignment.keys.iterator().next()
      val resourceSettingsProvider = ctx.resourceSettingsProvider
      zoneId = resourceSettingsProvider.getZone(firstResource)
      workCalendar = ctx.resourceSettingsProvider.getCalendar(firstResource)
      availabilityIndexProvider.getAvailabilityIndex(firstResource, maxCapacity)
    } else {
      zoneId = ctx.resourceSettingsProvider.defaultZone
      workCalendar = ctx.resourceSettingsProvider.getDefaultCalendar()
      availabilityIndexProvider.getDefaultAvailabilityIndex(maxCapacity)
    }
    val zonedCalendar = ZonedCalendar(workCalendar, zoneId)

    var range: ZonedDateTimeRange? = null
    // If the calendar yields no range at all, range stays null and an empty Optional is returned.
    val iterator = CalendarIterator(zonedCalendar, dateTime, Direction.FORWARD)
    if (iterator.hasNext()) {
      var zeroCapacityInRange = false
      do {
        range = iterator.next()
        val startTimeStamp = range.start.toInstant().toEpochMilli()
        // Capacity is sampled only at the range's first millisecond, so capacity that begins later
        // in the same range is not seen.
        zeroCapacityInRange = availabilityIndex.getCapacityAt(startTimeStamp) == .0
      } while (zeroCapacityInRange && iterator.hasNext())
      // The last range reached also had zero capacity, so no usable range exists.
      if (zeroCapacityInRange) {
        range = null
      }
    }
    return Optional.ofNullable(range)
  }

  // Resolves the row's effective max capacity from its own maxCapacity attribute; the cast fails
  // if the row's attributes are not GanttAttributes.
  private fun getMaxCapacity(context: UserActionContext<*, *>, rowId: Long): Double {
    val attributeProvider = context.attributeProvider
    val attributes = attributeProvider.getAttributes(LongOpenHashSet.createFrom(rowId))
    val ganttAttributes = attributes.getValue(rowId) as GanttAttributes
    return context.maxCapacityResolver.resolveMaxCapacity(rowId, ganttAttributes.maxCapacity)
  }

}
