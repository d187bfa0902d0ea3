/*
 * Records a change to a row's maximum capacity as an undoable Gantt change. inverse swaps the new
 * and old values for the same row.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper

class BarMaxCapacityChange(val rowId: Long, val newValue: Double?, val oldValue: Double?) : GanttChange {
    override fun inverse(): BarMaxCapacityChange =
        BarMaxCapacityChange(rowId, oldValue, newValue)

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitBarMaxCapacityChange(this)

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        // A null new value selects the clear message. Otherwise the row description and the Double
        // itself are passed together in an array, so number formatting is left to the message.
        return if (newValue != null) i18nHelper.getText(
            "s.gantt.change.max-capacity",
            arrayOf(rowDesc, newValue)
        ) else i18nHelper.getText("s.gantt.change.max-capacity.clear", rowDesc)
    }
}
