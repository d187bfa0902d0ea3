/*
 * Records switching one row's bar type and describes the change in localized text that names both
 * the row and the new type.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.RowDescriptionProvider

data class MilestoneToggleAction(override val rowId: Long, val type: BarType) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        // The lookup key is built from the type's string form, so each BarType value needs a
        // matching s.gantt.bar-type entry. That translated name becomes the second message
        // argument.
        val barTypeDesc = i18n.getText("s.gantt.bar-type.$type")
        return i18n.getText("s.gantt.change.bar-type", rowDesc, barTypeDesc)
    }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.bar-type.undo", rowDesc)
    }
}
