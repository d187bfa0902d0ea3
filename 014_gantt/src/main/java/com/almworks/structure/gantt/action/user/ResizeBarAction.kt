/*
 * Records a resize of one row's bar, carrying the new dates, estimate, duration and the edited
 * side. Each text picks one message by the first non-null field, checked in a fixed order, with
 * undo variants under a '.undo' suffix.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId

data class ResizeBarAction(
    override val rowId: Long,
    val zoneId: ZoneId,
    val startDate: LocalDateTime?,
    val finishDate: LocalDateTime?,
    val estimate: Duration?,
    val duration: Duration?,
    val side: EstimateEditSide
) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val description = rowDescriptionProvider.getDescription(rowId)
        // Order sets priority: duration wins over estimate, then start date, so duration and
        // startDate both set give the fixed-duration text; with all three null the finish-date
        // text is used even if finishDate is null too.
        return when {
            duration != null -> i18n.getText("s.gantt.change.fixed-duration", description)
            estimate != null -> i18n.getText("s.gantt.change.estimate", description)
            startDate != null -> i18n.getText("s.gantt.change.start-date", description)
            else -> i18n.getText("s.gantt.change.finish-date", description)
        }
    }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val description = rowDescriptionProvider.getDescription(rowId)
        // Same order as above, so the undo text always names the same field as the forward text.
        return when {
            duration != null -> i18n.getText("s.gantt.change.fixed-duration.undo", description)
            estimate != null -> i18n.getText("s.gantt.change.estimate.undo", description)
            startDate != null -> i18n.getText("s.gantt.change.start-date.undo", description)
            else -> i18n.getText("s.gantt.change.finish-date.undo", description)
        }
    }
}
