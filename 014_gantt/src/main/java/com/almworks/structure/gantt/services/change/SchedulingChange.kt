/*
 * Models one scheduling edit to a Gantt bar as a pair of new and old ScheduledState values, with a
 * type that decides how it is undone. accept hands the change to the visitor's
 * visitSchedulingChange. inverse builds the undo change: CLEAR_FIELDS and SET_FIELDS use the
 * private helpers below, which rebuild the state field by field, while other types just swap the
 * two states. getDescription returns localized text only when start, finish or milestone was set
 * to a new value, and an empty string otherwise.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

import java.time.ZoneId

@PublicApi
open class SchedulingChange(
    rowId: Long,
    zoneId: ZoneId,
    val type: SchedulingChangeType,
    val isTrimDownAllowed: Boolean,
    val newState: ScheduledState,
    val oldState: ScheduledState,
) : GanttBarChange(rowId, zoneId) {

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? {
        return visitor.visitSchedulingChange(this)
    }

    override fun inverse(): SchedulingChange {
        // Every type other than clear or set is undone by swapping oldState and newState, keeping
        // rowId, zoneId, type and the trim flag.
        return when (type) {
            SchedulingChangeType.CLEAR_FIELDS -> clearFieldsInverse(this)
            SchedulingChangeType.SET_FIELDS -> setFieldsInverse(this)
            else -> SchedulingChange(rowId, zoneId, type, isTrimDownAllowed, oldState, newState)
        }
    }

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        // Counts as manual only if at least one of start, finish or milestone is non-null in the
        // new state and differs from the old one; e.g. a new start equal to the old start, with
        // the other new fields null, yields the empty string.
        val manuallyScheduled = newState.start != null && newState.start != oldState.start ||
                newState.finish != null && newState.finish != oldState.finish ||
                newState.milestone != null && newState.milestone != oldState.milestone
        return if (manuallyScheduled)
            i18n.getText("s.gantt.change.scheduling.manually-scheduled", rowDesc)
        else ""
    }

    override fun toString(): String {
        return "SchedulingChange{" +
                "myNewState=" + newState +
                ", myOldState=" + oldState +
                ", myTrimDownAllowed=" + isTrimDownAllowed +
                '}'
    }
}

// Sets back the fields that the change cleared
private fun clearFieldsInverse(change: SchedulingChange): SchedulingChange {
    // A field is restored only if it was non-null before and null after; e.g. old start S and new
    // start null give S, while a field still set in newState becomes null here.
    val inverseStart = if (change.newState.start == null && change.oldState.start != null) change.oldState.start else null
    val inverseFinish = if (change.newState.finish == null && change.oldState.finish != null) change.oldState.finish else null
    val inverseMilestone = if (change.newState.milestone == null && change.oldState.milestone != null) change.oldState.milestone else null
    // Leveling delay, auto-schedule and duration are copied from oldState unchanged.
    val inverseState = ScheduledState(
        inverseStart,
        inverseFinish,
        inverseMilestone,
        change.oldState.levelingDelay,
        change.oldState.autoSchedule,
        change.oldState.duration
    )
    // The undo is always a SET_FIELDS change, and its old state is this change's new state.
    return SchedulingChange(
        change.rowId,
        change.zoneId,
        SchedulingChangeType.SET_FIELDS,
        change.isTrimDownAllowed,
        inverseState,
        change.newState
    )
}

// Returns the fields that the change set to their previous values; clears them if none had a value
private fun setFieldsInverse(change: SchedulingChange): SchedulingChange {
    // Each field the change set takes back its previous value, which may be null; fields it did
    // not set stay null.
    val inverseStart = if (change.newState.start != null) change.oldState.start else null
    val inverseFinish = if (change.newState.finish != null) change.oldState.finish else null
    val inverseMilestone = if (change.newState.milestone != null) change.oldState.milestone else null
    // If every restored value is null, e.g. all set fields were empty before, the inverse becomes
    // CLEAR_FIELDS, and undoing that through clearFieldsInverse gives SET_FIELDS again.
    val inverseChangeType = if (inverseStart == null && inverseFinish == null && inverseMilestone == null) SchedulingChangeType.CLEAR_FIELDS else SchedulingChangeType.SET_FIELDS
    val inverseState = ScheduledState(
        inverseStart,
        inverseFinish,
        inverseMilestone,
        change.oldState.levelingDelay,
        change.oldState.autoSchedule,
        change.oldState.duration
    )
    return SchedulingChange(
        change.rowId,
        change.zoneId,
        inverseChangeType,
        change.isTrimDownAllowed,
        inverseState,
        change.newState
    )
}
