/*
 * Records a manual move of a milestone to one date-time in a given zone for one row; both
 * descriptions resolve the same message key with the row's description as the only argument.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Unlike the bar move, the milestone date here is non-null.
 */
data class MoveMilestoneAction(
    override val rowId: Long,
    val zoneId: ZoneId,
    val milestoneDateTime: LocalDateTime
) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
        i18n.getText(
            "s.gantt.change.scheduling.manually-scheduled",
            rowDescriptionProvider.getDescription(rowId)
        )

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
        i18n.getText(
            "s.gantt.change.scheduling.manually-scheduled",
            rowDescriptionProvider.getDescription(rowId)
        )
}
