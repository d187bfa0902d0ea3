/*
 * Records a new milestone date for one row as a date-change action, keeping the local date-time
 * together with its zone.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.LocalDateTime
import java.time.ZoneId

data class MilestoneDateChangeAction(override val rowId: Long, override val zoneId: ZoneId, val milestoneDateTime: LocalDateTime?) : DateChangeAction {
    /**
     * Exposes the milestone date through the generic date property of DateChangeAction, so it can
     * be read via that type without knowing this subtype. A null milestone date stays null here.
     */
    override val date: LocalDateTime? get() = milestoneDateTime

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.milestone-date", rowDesc)
    }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.milestone-date.undo", rowDesc)
    }
}
