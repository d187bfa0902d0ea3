/*
 * Records the creation, removal or edit of a bar dependency as an undoable Gantt change and
 * renders it as localized text. A null old value means the dependency was created, and a null new
 * value means it was removed. inverse swaps the two sides, so undoing a creation yields a removal.
 * accept routes to the visitor's dependency handler.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists

class BarDependencyChange(val oldValue: BarDependency?, val newValue: BarDependency?) : GanttChange {

    override fun inverse(): BarDependencyChange = BarDependencyChange(newValue, oldValue)

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitDependencyChange(this)

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val operation = if (newValue != null) {
            if (oldValue != null) {
                CHANGED
            } else {
                CREATED
            }
        } else {
            REMOVED
        }

        // Each present side contributes three parameters: source row, target row, then type label.
        // Its absent side contributes none. The new side is added before the old side, so an edit
        // passes six parameters and a creation or removal passes three.
        val newDependencyDesc = getRowDescription(newValue, rowDescriptionProvider, i18nHelper)
        val oldDependencyDesc = getRowDescription(oldValue, rowDescriptionProvider, i18nHelper)

        val params = Lists.newArrayList<Any?>()
        params.addAll(newDependencyDesc)
        params.addAll(oldDependencyDesc)

        // The operation word picks the message variant, so the message for each operation must
        // expect the parameter count built above.
        return i18nHelper.getText("s.gantt.change.dependency.+${operation}", params.toArray())
    }

    companion object {
        private const val CREATED = "created"
        private const val REMOVED = "removed"
        private const val CHANGED = "changed"

        private fun getRowDescription(
            dependency: BarDependency?,
            rowDescriptionProvider: RowDescriptionProvider,
            i18nHelper: I18nHelper
        ): List<String> {
            dependency ?: return emptyList()
            val source = rowDescriptionProvider.getDescription(dependency.sourceRow)
            val target = rowDescriptionProvider.getDescription(dependency.targetRow)
            // The type label is looked up by the dependency type's id.
            val dependencyType = i18nHelper.getText("s.gantt.dependency.type.+${dependency.type.id}")
            return ImmutableList.of(source, target, dependencyType)
        }
    }
}
