/*
 * Records a change to one row's maximum capacity and produces localized text for it. Both methods
 * look up the row description and pass the same message key, so the forward and inverse texts are
 * identical.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

data class MaxCapacityChangeAction(override val rowId: Long, val maxCapacity: Double?) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.max-capacity", rowDesc)
    }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.max-capacity", rowDesc)
    }
}
