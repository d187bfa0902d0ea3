/*
 * Turns a user's drag of a Gantt bar to new view-zone start and finish times into a SequenceUpdate
 * of attribute changes for that row. handle rejects requests with nothing to write. It then either
 * moves one edge and rebuilds the other from the bar's old length measured on a uniform 24-hour
 * scheduler, or adjusts start and finish separately through the scheduling settings.
 * getFirstHalfChange picks which edge leads, and getSecondHalfChange derives the opposite edge
 * from it. Last, handle appends low-probability side changes: turning scheduling mode off,
 * clearing a leveling delay, and un-ignoring conflicts.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.MoveBarAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.calendar.CalendarScheduler
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.config.Trimmer
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.contracts.ExperimentalContracts

import kotlin.reflect.KClass

import org.slf4j.Logger

/**
 * Holds no mutable state beyond the feature flags and logger, so calls do not affect each other.
 */
class MoveBarActionHandler(private val ganttFeatures: GanttFeatures): UserActionHandler<MoveBarAction> {

  private val logger: Logger = createLogger(this)

  override val actionType: KClass<MoveBarAction> = MoveBarAction::class

  @OptIn(ExperimentalContracts::class)
  override suspend fun handle(userAction: MoveBarAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
    // Destructuring follows MoveBarAction's component order: row, view zone, new start, new
    // finish. Either date may be null.
    val (rowId, viewZoneId, newStart, newFinish) = userAction

    val sequenceUpdate = SequenceUpdate()
    val resourceZone = context.getResourceZone(rowId)
    val schedulingSettings = context.config.getSchedulingSettings(rowId)
    val attributes = context.getBarAttributes(rowId)
    // This scheduler follows the row's resource calendar and is used to snap computed edges to it.
    val scheduler = context.getResourceScheduler(rowId, attributes, resourceZone)

    // Fails when the action carries no date, or when neither start nor finish has a spec in the
    // settings, since nothing could be written.
    if ((newStart == null && newFinish == null) || (schedulingSettings.start.spec == null && schedulingSettings.finish.spec == null)) {
      logger.debug(MoveBarActionHandlerHandleClosure2(newStart, newFinish))
      return Result.fail(Result.ErrorType.UPDATE_FAILURE)
    }

    if (shouldTrimStartAndFinish(schedulingSettings, newStart, newFinish)) {
      // The !! assertions throw if either date is null, so this branch must be reached only when
      // both dates are present.
      val newDates = Pair(newStart!!, newFinish!!)

      val oldBar = context.getGanttBar(rowId)

      // Without the current bar there is no old length to keep, so the move fails instead of
      // guessing one.
      if (oldBar == null) {
        logger.debug(MoveBarActionHandlerHandleOldDatesClosure2x1)
        return Result.fail(Result.ErrorType.UPDATE_FAILURE)
      }

      // Old instants become view-zone local times so they compare directly with the dates in the
      // action.
      val oldDates = Pair(oldBar.startTimestamp.toLocalDateTime(viewZoneId), oldBar.finishTimestamp.toLocalDateTime(viewZoneId))

      // Move one edge of the bar, then derive the other one from the old 24h duration
      val h24Scheduler = context.getUniformH24Scheduler(rowId, attributes, resourceZone)
      val firstHalfOfChange = getFirstHalfChange(schedulingSettings, oldDates, newDates, viewZoneId, resourceZone, scheduler, h24Scheduler)

      // These use the same trimmers as getFirstHalfChange, so both code paths measure the old
      // length the same way.
      val oldStart = oldDates.first.timestamp(viewZoneId, resourceZone, Trimmer.DAY_START)
      val oldFinish = oldDates.second.timestamp(viewZoneId, resourceZone, Trimmer.MAYBE_NEXT_DAY_START)

      // The length is measured on the 24-hour scheduler, not the resource calendar, and is reused
      // to place the second edge.
      val h24ResourceDuration = h24Scheduler.diff(oldStart, oldFinish)

      val secondHalfChange = getSecondHalfChange(firstHalfOfChange, viewZoneId, resourceZone, h24Scheduler, scheduler, h24ResourceDuration)

      // Each half may convert to null, which is skipped. The leading edge is always added before
      // the derived one.
      firstHalfOfChange.toBarAttributeChange(rowId, schedulingSettings, viewZoneId, context, scheduler)?.let(sequenceUpdate::addChange)
      secondHalfChange.toBarAttributeChange(rowId, schedulingSettings, viewZoneId, context, scheduler)?.let(sequenceUpdate::addChange)
    } else {
      val changes = createStartAndFinishChanges(rowId, newStart, newFinish, viewZoneId, schedulingSettings, scheduler, context)
      sequenceUpdate.addChanges(changes)
    }

    // A manual move in the sandbox, or on an auto-scheduled bar, also sets scheduling mode to
    // false for the row.
    if (context.isSandbox || attributes?.isAutoScheduled == true) {
      val schedulingModeChange = context.internalChangeFactory.schedulingModeChange(rowId, false)
      sequenceUpdate.addChange(schedulingModeChange, ProbabilityError.LOW)
    }
    // The delay is cleared to null only when leveling is enabled and the delay is positive. Null
    // attributes or a zero delay add nothing.
    if (ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING) && attributes?.levelingDelay?.let { it > 0 } == true) {
      val levelingChange = context.internalChangeFactory.levelingDelayChange(rowId, null)
      sequenceUpdate.addChange(levelingChange, ProbabilityError.LOW)
    }
    // unignore may return null, and then no conflict change is added.
    context.conflictChangeFactory.unignore(rowId)?.let(sequenceUpdate::addChange)
    return Result.success(sequenceUpdate)
  }

  /**
   * Adjusts each present date on its own. The result holds 0 to 2 changes, start first; e.g. only
   * a new finish gives at most one finish change.
   */
  suspend fun createStartAndFinishChanges(
    rowId: Long,
    newStart: LocalDateTime?,
    newFinish: LocalDateTime?,
    viewZoneId: ZoneId,
    schedulingSettings: SchedulingSettings,
    scheduler: CalendarScheduler,
    context: UserActionContext<*, *>
  ): List<BarAttributeChange> {
    val result = mutableListOf<BarAttributeChange>()
    if (newStart != null) {
      schedulingSettings.createAdjustedStartChange(rowId, newStart, viewZoneId, context, scheduler)?.let(result::add)
    }
    if (newFinish == null) {
      return result
    }
    schedulingSettings.createAdjustedFinishChange(rowId, newFinish, viewZoneId, context, scheduler)?.let(result::add)
    return result
  }

  private fun getFirstHalfChange(schedulingSettings: SchedulingSettings,
                                 oldDates: Pair<LocalDateTime, LocalDateTime>,
                                 newDates: Pair<LocalDateTime, LocalDateTime>,
                                 viewZone: ZoneId,
                                 resourceZone: ZoneId,
                                 resourceScheduler: CalendarScheduler,
                                 h24Scheduler: CalendarScheduler): DateChange {
    val (oldStart, oldFinish) = oldDates
    val (newStart, newFinish) = newDates

    // Both fields are date-only and the new start falls on a later day than the old finish, so the
    // bar jumps past its old end. The finish is rebuilt from the new start plus the old length.
    return if (bothDateOnly(schedulingSettings) && schedulingStartAfterOldFinish(newDates, oldDates)) {
      val start = oldStart.timestamp(viewZone, resourceZone, Trimmer.DAY_START)
      val finish = oldFinish.timestamp(viewZone, resourceZone, Trimmer.MAYBE_NEXT_DAY_START)
      val h24ResourceDuration = h24Scheduler.diff(start, finish)
      val calculatedStart = Instant.ofEpochMilli(newStart.timestamp(viewZone))
      // The new start is trimmed to day start in the resource zone before the old length is added.
      val barStart = ZonedDateTime.ofInstant(calculatedStart, resourceZone).with(Trimmer.DAY_START.adjuster).toInstant()
      val calculatedFinish = Instant.ofEpochMilli(h24Scheduler.scheduleFinish(barStart.toEpochMilli(), h24ResourceDuration))
      // The finish is scheduled on the 24-hour calendar, then snapped by the resource scheduler
      // and converted back to view-zone local time.
      val adjustedFinish = Instant.ofEpochMilli(resourceScheduler.adjustFinish(calculatedFinish.toEpochMilli()))
      DateChange.FinishDateChange(
          ZonedDateTime.ofInstant(adjustedFinish, resourceZone).withZoneSameInstant(viewZone).toLocalDateTime()
      )
    } else if (isCalcStartByFinish(schedulingSettings)) {
      DateChange.FinishDateChange(adjustDate(newFinish, viewZone, resourceZone, schedulingSettings.finish, MoveBarActionHandlerGetFirstHalfChangeClosure(resourceScheduler)).withZoneSameInstant(viewZone).toLocalDateTime())
    } else {
      // In all other cases the start edge leads.
      DateChange.StartDateChange(adjustDate(newStart, viewZone, resourceZone, schedulingSettings.start, MoveBarActionHandlerGetFirstHalfChangeClosure2(resourceScheduler)).withZoneSameInstant(viewZone).toLocalDateTime())
    }
  }

  private fun getSecondHalfChange(
    firstHalfChange: DateChange,
    viewZoneId: ZoneId,
    resourceZone: ZoneId,
    h24Scheduler: CalendarScheduler,
    normalScheduler: CalendarScheduler,
    diff: Duration
  ): DateChange {
    // Derives the edge not moved by the first half: a new finish back-schedules the start by diff,
    // and a new start forward-schedules the finish. Each result is then snapped by the resource
    // scheduler.
    return when (firstHalfChange) {
      is DateChange.FinishDateChange -> {
        val newFinishTs = firstHalfChange.finishDate.timestamp(viewZoneId)
        val newStartTs = h24Scheduler.scheduleStartByFinish(newFinishTs, diff)
        val adjusted = normalScheduler.adjustStart(newStartTs)
        DateChange.StartDateChange(Instant.ofEpochMilli(adjusted).atZone(viewZoneId).toLocalDateTime())
      }
      is DateChange.StartDateChange -> {
        val newStartTs = firstHalfChange.startDate.timestamp(viewZoneId)
        val newFinishTs = h24Scheduler.scheduleFinish(newStartTs, diff)
        val adjusted = normalScheduler.adjustFinish(newFinishTs)
        DateChange.FinishDateChange(Instant.ofEpochMilli(adjusted).atZone(viewZoneId).toLocalDateTime())
      }
    }
  }

  /**
   * True only when both the start and the finish fields hold dates without times.
   */
  private fun bothDateOnly(schedulingSettings: SchedulingSettings) = schedulingSettings.start.isDateOnly && schedulingSettings.finish.isDateOnly

  private fun schedulingStartAfterOldFinish(newDates: Pair<LocalDateTime, LocalDateTime>,
                                            oldDates: Pair<LocalDateTime, LocalDateTime>): Boolean {
    val (newStart, _) = newDates
    val (_, oldFinish) = oldDates
    // Compares calendar days only. A new start later on the same day as the old finish gives
    // false; any later day gives true.
    return newStart.toLocalDate().isAfter(oldFinish.toLocalDate())
  }

  /**
   * True only for a timed start paired with a date-only finish.
   */
  private fun isCalcStartByFinish(schedulingSettings: SchedulingSettings) = !schedulingSettings.start.isDateOnly && schedulingSettings.finish.isDateOnly
}
