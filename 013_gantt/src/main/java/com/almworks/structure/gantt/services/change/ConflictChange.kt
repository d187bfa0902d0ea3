/*
 * Records an action taken on a scheduling conflict of one Gantt row, and can undo and describe it.
 * Visitors apply it. inverse maps each action to its undo, which is a mirrored conflict change, a
 * scheduling change, or a composite that pairs a scheduling change with a forced scheduling mode.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.scheduling.ConflictChangeAction
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.jira.util.I18nHelper
import java.time.ZoneId

/**
 * In the shown code, ganttFeatures is used only to pass on to the changes that inverse builds.
 */
class ConflictChange(
        rowId: Long,
        zoneId: ZoneId,
        private val ganttFeatures: GanttFeatures,
        val conflictType: ConflictType,
        val action: ConflictChangeAction,
        val newState: ScheduledState,
        val oldState: ScheduledState
) : GanttBarChange(rowId, zoneId) {

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? {
        return visitor.visitConflictChange(this)
    }

    override fun inverse(): GanttChange {
        // This when is an expression over the enum, so a new ConflictChangeAction value will not
        // compile until it has a branch here and in getDescription.
        return when (action) {
            // Ignore and unignore undo each other: the action is swapped and both states are
            // carried over in the same order.
            ConflictChangeAction.IGNORE ->
                ConflictChange(rowId, zoneId, ganttFeatures,
                        conflictType, ConflictChangeAction.UNIGNORE, newState, oldState)

            ConflictChangeAction.UNIGNORE ->
                ConflictChange(rowId, zoneId, ganttFeatures,
                        conflictType, ConflictChangeAction.IGNORE, newState, oldState)

            // The undo pairs the conflict scheduling change, with oldState passed first, with a
            // forced mode of oldState.autoSchedule, where null counts as false.
            ConflictChangeAction.AUTO_SCHEDULE,
            ConflictChangeAction.RESPECT_LINK ->
                CompositeGanttChange(zoneId, ganttFeatures, listOf<GanttBarChange>(
                        SchedulingChange(rowId, zoneId, SchedulingChangeType.CONFLICT, true, oldState, newState),
                        ForceAutoSchedulingChange(rowId, zoneId, oldState.autoSchedule == true)))

            // A single scheduling change, with the states passed in reversed order, is enough
            // here.
            ConflictChangeAction.INCREASE_DURATION,
            ConflictChangeAction.REDUCE_ESTIMATE ->
                SchedulingChange(rowId, zoneId, SchedulingChangeType.CONFLICT, true, oldState, newState)
        }
    }

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return when (action) {
            ConflictChangeAction.IGNORE -> i18nHelper.getText("s.gantt.change.conflict.ignore", rowDesc)
            ConflictChangeAction.UNIGNORE -> i18nHelper.getText("s.gantt.change.conflict.unignore", rowDesc)
            ConflictChangeAction.RESPECT_LINK -> i18nHelper.getText("s.gantt.change.conflict.respect-link", rowDesc)
            ConflictChangeAction.AUTO_SCHEDULE -> i18nHelper.getText("s.gantt.change.conflict.auto-schedule", rowDesc)
            ConflictChangeAction.REDUCE_ESTIMATE -> i18nHelper.getText("s.gantt.change.conflict.reduce-estimate", rowDesc)
            ConflictChangeAction.INCREASE_DURATION -> i18nHelper.getText("s.gantt.change.conflict.increase-duration", rowDesc)
        }
    }
}
