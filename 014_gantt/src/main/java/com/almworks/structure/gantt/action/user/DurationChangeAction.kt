/*
 * Records a user change to a bar's fixed duration, where the duration may be null. Both the action
 * text and its undo text name the row through the row description provider, and each uses its own
 * message key.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.Duration

data class DurationChangeAction(override val rowId: RowId, val duration: Duration?) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
            i18n.getText("s.gantt.change.fixed-duration", rowDescriptionProvider.getDescription(rowId))

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
            i18n.getText("s.gantt.change.fixed-duration.undo", rowDescriptionProvider.getDescription(rowId))
}
