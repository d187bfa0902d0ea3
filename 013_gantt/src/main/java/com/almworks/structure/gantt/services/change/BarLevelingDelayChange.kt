/*
 * Records a change to a row's leveling delay as an undoable Gantt change. The constructor takes
 * the new value before the old one, and inverse swaps them for the same row.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper

class BarLevelingDelayChange(val rowId: Long, val newValue: Long?, val oldValue: Long?) : GanttChange {
    override fun inverse(): BarLevelingDelayChange =
        BarLevelingDelayChange(rowId, oldValue, newValue)

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitBarLevelingDelayChange(this)

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        // The message names only the row, and neither the old nor the new delay is passed.
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18nHelper.getText("s.gantt.change.levelingDelay", rowDesc)
    }
}
