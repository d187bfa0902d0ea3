/*
 * Represents a change to one row's leveling delay, keeping old and new values so a visitor can
 * apply it and the swapped copy can undo it.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper

class LevelingDelayChange(val rowId: Long, val newValue: Long?, val oldValue: Long?) : GanttChange {

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>) = visitor.visitLevelingDelayChange(this)

    /**
     * Swapping the values gives the undo change, so inverting twice restores the original values.
     */
    override fun inverse() = LevelingDelayChange(rowId, oldValue, newValue)

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        // The text names only the row, not either delay value.
        val text = i18nHelper.getText("s.gantt.change.levelingDelay", rowDesc)
        return text
    }
}
