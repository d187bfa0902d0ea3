/*
 * Records a change to one row's leveling priority and turns it into localized text. The forward
 * message depends on whether a priority is set, while the undo text always names only the row.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

data class LevelingPriorityChangeAction(override val rowId: Long, val levelingPriority: Int?) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        // A null priority selects the clear message with the row description alone. Otherwise the
        // number goes in as the second argument, so a priority of 3 fills that slot.
        return if (levelingPriority != null) {
            i18n.getText("s.gantt.change.leveling-priority", rowDesc, levelingPriority)
        } else {
            i18n.getText("s.gantt.change.leveling-priority.clear", rowDesc)
        }
    }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.leveling-priority.undo", rowDesc)
    }
}
