/*
 * Records a user's change to one row's start date, carrying the row, its time zone and the new
 * start (which may be null), and supplies localized text for the change and its undo.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.LocalDateTime
import java.time.ZoneId

data class StartDateChangeAction(
    override val rowId: Long,
    override val zoneId: ZoneId,
    val startDateTime: LocalDateTime?
) : DateChangeAction {
    /**
     * Exposes the start as the generic date that DateChangeAction reads.
     */
    override val date get() = startDateTime

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        i18n.getText("s.gantt.change.start-date", rowDescriptionProvider.getDescription(rowId))

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        i18n.getText("s.gantt.change.start-date.undo", rowDescriptionProvider.getDescription(rowId))
}
