/*
 * Describes an edit to an existing dependency between two rows, holding the old and new type, link
 * types and lead/lag time. The message key suffix comes from changeType, which compares old and
 * new values. The row arguments are built with the old type, and undo reuses the forward text.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.change.BarDependencyChange

data class DependencyEditAction(
    val sourceRow: Long,
    val targetRow: Long,
    val oldLinkTypeIds: Set<ItemIdentity>,
    val newLinkTypeIds: Set<ItemIdentity>,
    val oldType: BarDependency.Type,
    val newType: BarDependency.Type,
    val oldLagTime: Long,
    val newLagTime: Long,
    val oldDefaultLagTime: Boolean,
    val newDefaultLagTime: Boolean
) : UserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        getRowDescription(sourceRow, targetRow, oldType, rowDescriptionProvider, i18n).let {
            i18n.getText("s.gantt.change.dependency.+${changeType.i18nSuffix}", *it.toTypedArray())
        }

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        getDescription(i18n, rowDescriptionProvider)

    /**
     * Recomputed on every read. Changes to both type and lag give CHANGED. A lag change alone, in
     * value or in the default flag, gives CHANGED_LEAD_LAG_TIME. Everything else, including no
     * change, gives CHANGED_TYPE. Example: same type with lag going from 0 to 5 yields
     * CHANGED_LEAD_LAG_TIME.
     */
    private val changeType: BarDependencyChange.DependencyUpdateOperation
        get() {
            val typeChange = oldType != newType
            val lagTimeChange = oldLagTime != newLagTime || oldDefaultLagTime != newDefaultLagTime
            return when {
                lagTimeChange && typeChange -> BarDependencyChange.DependencyUpdateOperation.CHANGED
                lagTimeChange -> BarDependencyChange.DependencyUpdateOperation.CHANGED_LEAD_LAG_TIME
                else -> BarDependencyChange.DependencyUpdateOperation.CHANGED_TYPE
            }
        }
}
