/*
 * Records a user's change to one row's leveling delay and turns it into localized text. Both the
 * forward and the undo text look up the row's description and pass it as the only message
 * argument.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

data class LevelingDelayAction(override val rowId: Long, val delay: Long?) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.leveling-delay", rowDesc)
    }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.leveling-delay.undo", rowDesc)
    }
}
