/*
 * Shared helpers for move actions. One checks whether a moved bar's start and finish should be
 * trimmed. The other turns a start or finish DateChange into a bar attribute change through the
 * scheduling settings and calendar scheduler.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.calendar.CalendarScheduler
import com.almworks.structure.gantt.config.SchedulingSettings
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.contracts.ExperimentalContracts

/**
 * True only when both dates are given, both start and finish fields have a spec, and at least one
 * field reports shouldTrim. For example, a null finish gives false whatever the trim flags say.
 */
@ExperimentalContracts
fun shouldTrimStartAndFinish(schedulingSettings: SchedulingSettings, start: LocalDateTime?, finish: LocalDateTime?) =
    schedulingSettings.start.let { startField ->
        schedulingSettings.finish.let { finishField ->
            start != null && finish != null && startField.spec != null && finishField.spec != null &&
                    (startField.shouldTrim() || finishField.shouldTrim())
        }
    }

/**
 * The when expression covers both DateChange subtypes, so each change goes to the matching
 * adjusted start or finish builder.
 */
suspend fun DateChange.toBarAttributeChange(rowId: Long, schedulingSettings: SchedulingSettings, viewZone: ZoneId,
                                            context: UserActionContext<*, *>, scheduler: CalendarScheduler) =
        when (this) {
            is DateChange.FinishDateChange -> schedulingSettings.createAdjustedFinishChange(rowId, finishDate, viewZone, context, scheduler)
            is DateChange.StartDateChange -> schedulingSettings.createAdjustedStartChange(rowId, startDate, viewZone, context, scheduler)
        }
