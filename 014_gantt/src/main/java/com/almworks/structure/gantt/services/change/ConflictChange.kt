/*
 * Describes resolving one row's scheduling conflict with a chosen ConflictChangeAction. It keeps
 * the row's scheduled state before and after, so the change can be undone and described. inverse
 * turns the action into its undo: IGNORE and UNIGNORE swap with each other, and the other actions
 * become scheduling changes. AUTO_SCHEDULE and RESPECT_LINK also get a forced auto-scheduling
 * flag. toSchedulingChangeType picks the scheduling change type for those inverses, and
 * getDescription picks a message key for each action.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.scheduling.ConflictChangeAction
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.annotations.PublicApi
import java.time.ZoneId

/**
 * Change representing resolving a conflict via one of the [ConflictChangeAction]s.
 */
@PublicApi
class ConflictChange(
    rowId: Long,
    zoneId: ZoneId,
    private val ganttFeatures: GanttFeatures,
    val conflictType: ConflictType,
    val action: ConflictChangeAction,
    val newState: ScheduledState,
    val oldState: ScheduledState,
) : GanttBarChange(rowId, zoneId) {

    override fun inverse(): GanttChange =
        when (action) {
            // Ignore and unignore only flip the action, and both states are passed on in the same
            // order as in this change.
            ConflictChangeAction.IGNORE ->
                ConflictChange(rowId, zoneId, ganttFeatures, conflictType, ConflictChangeAction.UNIGNORE, newState, oldState)

            ConflictChangeAction.UNIGNORE ->
                ConflictChange(rowId, zoneId, ganttFeatures, conflictType, ConflictChangeAction.IGNORE, newState, oldState)

            // Undo has two parts here: a scheduling change given oldState before newState, the
            // reverse of this class's order, and a change restoring the auto-schedule flag, where
            // a null autoSchedule counts as false.
            ConflictChangeAction.AUTO_SCHEDULE,
            ConflictChangeAction.RESPECT_LINK
            ->
                CompositeGanttChange(
                    zoneId, ganttFeatures,
                    listOf(
                        SchedulingChange(
                            rowId, zoneId, toSchedulingChangeType(action), true, oldState, newState
                        ),
                        ForceAutoSchedulingChange(
                            rowId, zoneId, oldState.autoSchedule == true
                        )
                    )
                )

            // These actions undo with the scheduling change alone, so auto-scheduling is left as
            // it is.
            ConflictChangeAction.INCREASE_DURATION,
            ConflictChangeAction.REDUCE_ESTIMATE
            ->
                SchedulingChange(
                    rowId, zoneId, toSchedulingChangeType(action), true, oldState, newState
                )
        }

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitConflictChange(this)

    /**
     * Each branch passes the same row description to a key chosen by action, and because the when
     * is exhaustive, a new action constant needs a branch here and in inverse.
     */
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val desc = rowDescriptionProvider.getDescription(rowId)
        return when (action) {
            ConflictChangeAction.IGNORE ->
                i18n.getText("s.gantt.change.conflict.ignore", desc)
            ConflictChangeAction.UNIGNORE ->
                i18n.getText("s.gantt.change.conflict.unignore", desc)
            ConflictChangeAction.RESPECT_LINK ->
                i18n.getText("s.gantt.change.conflict.respect-link", desc)
            ConflictChangeAction.AUTO_SCHEDULE ->
                i18n.getText("s.gantt.change.conflict.auto-schedule", desc)
            ConflictChangeAction.REDUCE_ESTIMATE ->
                i18n.getText("s.gantt.change.conflict.reduce-estimate", desc)
            ConflictChangeAction.INCREASE_DURATION ->
                i18n.getText("s.gantt.change.conflict.increase-duration", desc)
        }
    }

}

/**
 * AUTO_SCHEDULE, IGNORE and UNIGNORE all fall to CONFLICT, so inverting an AUTO_SCHEDULE change
 * yields a SchedulingChange of type CONFLICT.
 */
fun toSchedulingChangeType(action: ConflictChangeAction) =
    when (action) {
        ConflictChangeAction.RESPECT_LINK ->
            SchedulingChangeType.MOVE

        ConflictChangeAction.REDUCE_ESTIMATE ->
            SchedulingChangeType.ESTIMATE

        ConflictChangeAction.INCREASE_DURATION ->
            SchedulingChangeType.DURATION

        else ->
            SchedulingChangeType.CONFLICT

    }
