/*
 * Records a request to add a dependency between two rows and turns it into localized texts. Both
 * directions get their arguments from getRowDescription and differ only in the operation suffix
 * appended to the message key. The link types and lag values are kept on the action but do not
 * appear in either text.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.change.BarDependencyChange

data class DependencyCreateAction(
    val type: BarDependency.Type,
    val sourceRow: Long,
    val targetRow: Long,
    val linkTypeIds: Set<ItemIdentity>,
    val lagTime: Long,
    val isDefaultLagTime: Boolean
) : UserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        getRowDescription(sourceRow, targetRow, type, rowDescriptionProvider, i18n).let {
            // The list is spread as vararg arguments, so the message placeholders follow its
            // order. The undo text below uses the REMOVED suffix instead of CREATED.
            i18n.getText("s.gantt.change.dependency.+${BarDependencyChange.DependencyUpdateOperation.CREATED.i18nSuffix}",
                *it.toTypedArray())
        }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        getRowDescription(sourceRow, targetRow, type, rowDescriptionProvider, i18n).let {
            i18n.getText(
                "s.gantt.change.dependency.+${BarDependencyChange.DependencyUpdateOperation.REMOVED.i18nSuffix}",
                *it.toTypedArray())
        }
}
