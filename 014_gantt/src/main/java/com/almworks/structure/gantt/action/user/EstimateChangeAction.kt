/*
 * Records a user change to a bar's estimate, where the estimate may be null. Both the action text
 * and its undo text name the row through the row description provider, and each uses its own
 * message key.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.Duration

data class EstimateChangeAction(override val rowId: RowId, val estimate: Duration?) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
            i18n.getText("s.gantt.change.estimate", rowDescriptionProvider.getDescription(rowId))

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
            i18n.getText("s.gantt.change.estimate.undo", rowDescriptionProvider.getDescription(rowId))
}
