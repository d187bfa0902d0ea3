/*
 * Records a change to a row's leveling priority as an undoable Gantt change. inverse keeps the row
 * and swaps the new and old values, and accept routes to the visitor's priority handler.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper

class BarLevelingPriorityChange(val rowId: Long, val newValue: Int?, val oldValue: Int?) : GanttChange {
    override fun inverse(): BarLevelingPriorityChange =
        BarLevelingPriorityChange(rowId, oldValue, newValue)

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitBarLevelingPriorityChange(this)

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        // A null new value means the priority was cleared, so the clear message is used with no
        // number. Otherwise the number is passed as text, for example 3 becomes "3".
        return if (newValue != null) i18nHelper.getText(
            "s.gantt.change.leveling-priority",
            rowDesc,
            newValue.toString()
        ) else i18nHelper.getText("s.gantt.change.leveling-priority.clear", rowDesc)
    }
}
