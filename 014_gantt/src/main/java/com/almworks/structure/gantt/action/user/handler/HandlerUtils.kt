/*
 * Builds Gantt bar attribute changes for the start, finish and milestone dates from a date picked
 * in the viewer's zone, and chooses which calendar scheduler a row uses. Each public create
 * function hands off to a private internal version, which returns null when the matching
 * scheduling field has no spec. The "Adjusted" variants also pass a scheduler: the date is moved
 * into the resource zone, shifted by the scheduler, then run through the field's Jira conversion
 * in adjustDate. Without a scheduler the date is only attached to the view zone. The remaining
 * helpers convert between LocalDateTime, zones and epoch milliseconds.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.createSchedulingChange
import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.calendar.CalendarScheduler
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.config.Trimmer
import com.almworks.structure.gantt.storage.id.GanttId
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Uses the calendar scheduler when a duration is known, with newDuration taking priority over the
 * bar's stored duration. It also uses it when the bar uses a sprint, or when both manual start and
 * manual finish are set. Otherwise it falls back to the resource scheduler, which also receives
 * the bar attributes even when they are null.
 */
fun UserActionContext<*, *>.getBarScheduler(rowId: Long, newDuration: Duration? = null): CalendarScheduler {
    val resourceZone = getResourceZone(rowId)
    val barAttributes = getBarAttributes(rowId)

    val duration = newDuration ?: barAttributes?.duration

    // Because && binds tighter than ||, this reads as three separate conditions. For example, a
    // bar with only manualStart set and no duration gets the resource scheduler.
    val useFixedDurationScheduler = duration != null || barAttributes != null && barAttributes.isSprintUsed ||
            barAttributes?.manualStart != null && barAttributes.manualFinish != null
    return if (useFixedDurationScheduler)
        getCalendarScheduler(rowId, resourceZone)
    else
        getResourceScheduler(rowId, barAttributes, resourceZone)
}

suspend fun SchedulingSettings.createAdjustedStartChange(
    rowId: Long,
    date: LocalDateTime,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    scheduler: CalendarScheduler,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    return createStartChangeInternal(rowId, date, viewZone, context, scheduler, trimmer)
}

suspend fun SchedulingSettings.createStartChange(
    rowId: Long,
    date: LocalDateTime?,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    return createStartChangeInternal(rowId, date, viewZone, context, null, trimmer)
}

private suspend fun SchedulingSettings.createStartChangeInternal(
    rowId: Long,
    date: LocalDateTime?,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    scheduler: CalendarScheduler? = null,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    // takeIf yields null when the start field has no spec, so the function returns null and no
    // change is built.
    val schedulingField = start.takeIf { it.spec != null }
    if (schedulingField != null) {
        val resourceZone = context.getResourceZone(rowId)
        // Adjustment needs both a scheduler and a date. A null date skips adjustment, and null is
        // passed on as the value to write.
        val valueToWrite = if (scheduler != null && date != null)
            adjustDate(date, viewZone, resourceZone, schedulingField, scheduler::adjustStart, trimmer)
        else
            date?.atZone(viewZone)
        return context.createSchedulingChange(rowId, start, valueToWrite, resourceZone, GanttAttribute.START)
    }
    return null
}

suspend fun SchedulingSettings.createFinishChange(
    rowId: Long,
    date: LocalDateTime?,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    return createFinishChangeInternal(rowId, date, viewZone, context, null, trimmer)
}

suspend fun SchedulingSettings.createAdjustedFinishChange(
    rowId: Long,
    date: LocalDateTime,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    scheduler: CalendarScheduler,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    return createFinishChangeInternal(rowId, date, viewZone, context, scheduler, trimmer)
}

private suspend fun SchedulingSettings.createFinishChangeInternal(
    rowId: Long,
    date: LocalDateTime?,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    scheduler: CalendarScheduler? = null,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    val schedulingField = finish.takeIf { it.spec != null }
    if (schedulingField != null) {
        val resourceZone = context.getResourceZone(rowId)
        val valueToWrite = if (scheduler != null && date != null)
            // Matches the start path except that the scheduler's adjustFinish is used in place of
            // adjustStart.
            adjustDate(date, viewZone, resourceZone, schedulingField, scheduler::adjustFinish, trimmer)
        else
            date?.atZone(viewZone)
        return context.createSchedulingChange(rowId, finish, valueToWrite, resourceZone, GanttAttribute.FINISH)
    }
    return null
}

suspend fun SchedulingSettings.createMilestoneChange(
    rowId: Long,
    date: LocalDateTime?,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    return createMilestoneChangeInternal(rowId, date, viewZone, context, null, trimmer)
}

suspend fun SchedulingSettings.createAdjustedMilestoneChange(
    rowId: Long,
    date: LocalDateTime,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    scheduler: CalendarScheduler,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    return createMilestoneChangeInternal(rowId, date, viewZone, context, scheduler, trimmer)
}

private suspend fun SchedulingSettings.createMilestoneChangeInternal(
    rowId: Long,
    date: LocalDateTime?,
    viewZone: ZoneId,
    context: UserActionContext<*,*>,
    scheduler: CalendarScheduler? = null,
    trimmer: Trimmer = Trimmer.DAY_START
): BarAttributeChange? {
    val schedulingField = milestone.takeIf { it.spec != null }
    if (schedulingField != null) {
        val resourceZone = context.getResourceZone(rowId)
        // The row is mapped to its Gantt item and back to an item identity to test whether it is
        // an issue. The result also goes to createSchedulingChange.
        val ganttItemId: GanttId = context.itemIdResolver.toGanttItem(rowId)
        val isIssue = CoreIdentities.isIssue(context.itemIdResolver.fromGanttItem(ganttItemId))
        // Only issues outside the sandbox go through the field's Jira conversion
        val valueToWrite = if (scheduler != null && date != null)
            if (!context.isSandbox && isIssue)
                adjustDate(date, viewZone, resourceZone, schedulingField, scheduler::adjustStart, trimmer)
            else
                Instant.ofEpochMilli(
                    scheduler.adjustStart(
                        date.convertZone(
                            viewZone,
                            resourceZone
                        )
                    )
                ).atZone(viewZone)
        else
            date?.atZone(viewZone)
        // Unlike the start and finish paths, this passes the isIssue flag along with the milestone
        // field.
        return context.createSchedulingChange(
            rowId, schedulingField, valueToWrite, resourceZone, GanttAttribute.MILESTONE, isIssue
        )
    }
    return null
}

fun adjustDate(
    date: LocalDateTime,
    viewZone: ZoneId,
    resourceZone: ZoneId,
    schedulingField: SchedulingField,
    adjuster: (LocalDateTime) -> Long,
    trimmer: Trimmer = Trimmer.DAY_START
) : ZonedDateTime {
    // The adjuster sees resource-zone wall-clock time and returns epoch milliseconds, which are
    // then shown in the view zone before toJira converts them. For example, 09:00 in a UTC+2 view
    // with a UTC resource zone reaches the adjuster as 07:00.
    val adjustedDate = Instant.ofEpochMilli(adjuster(date.convertZone(viewZone, resourceZone))).atZone(viewZone)
    return schedulingField.toJira(adjustedDate, resourceZone, trimmer)
}

/**
 * Keeps the instant and changes only the wall-clock reading. A local time that falls in a DST gap
 * in sourceZone is shifted forward by atZone before the conversion.
 */
fun LocalDateTime.convertZone(sourceZone: ZoneId, targetZone: ZoneId): LocalDateTime =
    atZone(sourceZone).withZoneSameInstant(targetZone).toLocalDateTime()

/**
 * The zone is switched before the trimmer's adjuster runs, so trimming applies to the resource
 * zone's wall clock and not the view zone's.
 */
fun LocalDateTime.timestamp(
    zone: ZoneId,
    resourceZone: ZoneId,
    trimmer: Trimmer
) =
    atZone(zone).withZoneSameInstant(resourceZone).with(trimmer.adjuster).toInstant().toEpochMilli()

/**
 * Reads the local time in the given zone and returns the matching epoch milliseconds, with no
 * trimming.
 */
fun LocalDateTime.timestamp(zone: ZoneId) = atZone(zone).toInstant().toEpochMilli()

/**
 * Inverse of the single-zone timestamp: epoch milliseconds become the wall-clock time in zoneId.
 */
fun Long.toLocalDateTime(zoneId: ZoneId): LocalDateTime = Instant.ofEpochMilli(this).atZone(zoneId).toLocalDateTime()
