/*
 * Models the user actions that resolve a scheduling conflict on one Gantt row, with one sealed
 * subclass per kind of resolution carrying the data that resolution needs. All six subclasses
 * build their texts the same way: they look up the row's description by rowId, then pass it as the
 * single argument to an i18n key. The forward key names the resolution. The inverse key names the
 * text for undoing it. The payload fields are not used by either text, only carried alongside
 * them.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.scheduling.ConflictType
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Each subclass overrides rowId and passes it to this constructor. Because the class is sealed, a
 * `when` over these actions can be exhaustive without an else branch.
 */
sealed class ConflictResolutionAction(override val rowId: Long) : BarUserAction {

    /**
     * conflictType does not affect the texts. Being a data class, it still takes part in equality,
     * so two Ignore actions on the same row with different conflict types are not equal.
     */
    data class Ignore(override val rowId: Long, val conflictType: ConflictType): ConflictResolutionAction(rowId) {
        override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.ignore", description)
        }

        /**
         * Undoing an ignore is worded with the unignore key. This mirrors UnIgnore.getDescription,
         * so undoing one action reads like performing its opposite.
         */
        override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.unignore", description)
        }
    }

    /**
     * Exact mirror of Ignore: the forward key is unignore and the inverse key is ignore, with the
     * same conflictType payload.
     */
    data class UnIgnore(override val rowId: Long, val conflictType: ConflictType): ConflictResolutionAction(rowId) {
        override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.unignore", description)
        }

        override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.ignore", description)
        }
    }

    data class AutoSchedule(override val rowId: Long): ConflictResolutionAction(rowId) {
        override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.auto-schedule", description)
        }

        /**
         * The inverse key comes from the scheduling group rather than the conflict group. Undoing
         * auto-scheduling is therefore described as switching the row to manual scheduling.
         */
        override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.scheduling.to-manual", description)
        }
    }

    /**
     * Start, finish and milestone dates may each be null. zoneId travels with them because
     * LocalDateTime holds no zone of its own.
     */
    data class RespectLink(
        override val rowId: Long,
        val startDate: LocalDateTime?,
        val finishDate: LocalDateTime?,
        val milestoneDate: LocalDateTime?,
        val zoneId: ZoneId
    ): ConflictResolutionAction(rowId) {
        override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.respect-link", description)
        }

        override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.respect-link.undo", description)
        }
    }

    data class ReduceEstimate(override val rowId: Long, val estimate: Duration): ConflictResolutionAction(rowId) {
        override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.reduce-estimate", description)
        }

        /**
         * The undo text uses a general estimate key that is not specific to conflicts.
         */
        override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.estimate.undo", description)
        }
    }

    /**
     * duration is required, while startDate and finishDate may be null. zoneId pairs with these
     * zone-less date-times.
     */
    data class IncreaseDuration(
        override val rowId: Long,
        val duration: Duration,
        val startDate: LocalDateTime?,
        val finishDate: LocalDateTime?,
        val zoneId: ZoneId
    ): ConflictResolutionAction(rowId) {
        override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.conflict.increase-duration", description)
        }

        /**
         * The undo text is worded with the fixed-duration key, not a conflict-specific one.
         */
        override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
            val description = rowDescriptionProvider.getDescription(rowId)
            return i18n.getText("s.gantt.change.fixed-duration.undo", description)
        }
    }
}
