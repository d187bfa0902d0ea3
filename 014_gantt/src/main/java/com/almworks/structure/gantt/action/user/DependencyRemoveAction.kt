/*
 * Describes the removal of a dependency between two rows as an undoable user action. The text for
 * the action and the text for its undo are built from the same row descriptions and differ only in
 * the operation suffix.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.change.BarDependencyChange

data class DependencyRemoveAction(val type: BarDependency.Type, val sourceRow: RowId, val targetRow: RowId, val linkTypeIds: Set<ItemIdentity>) : UserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        // The list built from the source row, target row and type is spread as the message
        // arguments, so the text's placeholders follow that list's order.
        val newDesc = getRowDescription(sourceRow, targetRow, type, rowDescriptionProvider, i18n)
        // The key is the shared dependency prefix plus the REMOVED suffix.
        val s = "s.gantt.change.dependency.+" + BarDependencyChange.DependencyUpdateOperation.REMOVED.i18nSuffix
        return i18n.getText(s, *newDesc.toTypedArray())
    }

    // Undoing a removal reads as re-creating the dependency
    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val newDesc = getRowDescription(sourceRow, targetRow, type, rowDescriptionProvider, i18n)
        val s = "s.gantt.change.dependency.+" + BarDependencyChange.DependencyUpdateOperation.CREATED.i18nSuffix
        return i18n.getText(s, *newDesc.toTypedArray())
    }
}
