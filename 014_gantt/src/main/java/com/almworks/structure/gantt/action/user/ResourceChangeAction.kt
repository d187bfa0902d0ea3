/*
 * Records assigning a resource, by its string id, to one row's bar; forward and undo texts use
 * separate message keys, each given the row's description.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

/**
 * resourceId itself does not appear in either text.
 */
data class ResourceChangeAction(
    override val rowId: Long,
    val resourceId: String
) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
        i18n.getText(
            "s.gantt.change.resource.changed",
            rowDescriptionProvider.getDescription(rowId)
        )

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
        i18n.getText(
            "s.gantt.change.resource.changed.undo",
            rowDescriptionProvider.getDescription(rowId)
        )
}
