/*
 * Records a change to a bar's finish as a nullable local date-time, together with the zone it
 * belongs to. The action text and its undo text both name the row through the row description
 * provider.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.LocalDateTime
import java.time.ZoneId

data class FinishDateChangeAction(override val rowId: RowId, override val zoneId: ZoneId, val finishDateTime: LocalDateTime?)
    : DateChangeAction{
    /**
     * Exposes the finish value as the shared date property, so the action can be read through the
     * DateChangeAction type like other date changes.
     */
    override val date: LocalDateTime? get() = finishDateTime

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
            i18n.getText("s.gantt.change.finish-date", rowDescriptionProvider.getDescription(rowId))

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
            i18n.getText("s.gantt.change.finish-date.undo", rowDescriptionProvider.getDescription(rowId))
}
