/*
 * Helpers for user actions. They wrap attribute changes into successful SequenceUpdate results,
 * build a change that clears a positive leveling delay, and decide how a scheduling date edit is
 * recorded. Issue edits outside the sandbox go to the external change factory, and every other
 * case goes to the internal factory as epoch milliseconds.
 */
package com.almworks.structure.gantt.action

import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeature
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Each overload wraps its input and never returns a failure.
 */
fun AttributeChange.toResult(): Result<SequenceUpdate> {
    return Result.success(SequenceUpdate.of(this))
}

fun AttributeChange.toResult(probabilityError: ProbabilityError): Result<SequenceUpdate> {
    return Result.success(SequenceUpdate.of(this, probabilityError))
}

fun List<AttributeChange>.toResult(probabilityError: ProbabilityError): Result<SequenceUpdate> {
    return Result.success(SequenceUpdate.of(this, probabilityError))
}

/**
 * Returns null when resource leveling is off, when the row has no bar attributes or no delay, or
 * when the delay is zero or negative. Only a positive delay yields a change that sets it to null.
 */
suspend fun clearLevelingDelay(rowId: Long, context: UserActionContext<*,*>): BarAttributeChange? {
    if (!context.isFeatureEnabled(GanttFeature.RESOURCE_LEVELING)) return null
    val barAttributes: GanttAttributes = context.getBarAttributes(rowId) ?: return null
    val levelingDelay: Long = barAttributes.levelingDelay ?: return null
    if (levelingDelay > 0) {
        return context.internalChangeFactory.levelingDelayChange(rowId, null)
    }
    return null
}

suspend fun UserActionContext<*,*>.createSchedulingChange(
    rowId: Long,
    schedulingField: SchedulingField,
    value: ZonedDateTime?,
    resourceZone: ZoneId,
    attribute: GanttAttribute,
    isIssue: Boolean = true,
): BarAttributeChange {
    // Outside the sandbox, an issue gets the ZonedDateTime and resource zone passed as they are.
    // In the sandbox or for a non-issue row, the internal factory is used.
    if (!isSandbox && isIssue) {
        return externalChangeFactory.schedulingFieldChange(rowId, schedulingField, value, resourceZone, attribute)
    }
    val changeFactory = internalChangeFactory
    // A null date passes null on to the factory. Otherwise the date is converted through toAo
    // before it becomes epoch milliseconds.
    val valueMillis: Long? = value?.let { schedulingField.toAo(it).toInstant().toEpochMilli() }
    // Start is tested before finish, so a field that reports both becomes a start change. A field
    // that is neither is treated as a milestone date.
    return when {
        schedulingField.isStart -> changeFactory.manualStartChange(rowId, valueMillis)
        schedulingField.isFinish -> changeFactory.manualFinishChange(rowId, valueMillis)
        else -> changeFactory.milestoneDateChange(rowId, valueMillis)
    }
}
