/*
 * Records moving a row into a sprint or to the backlog as an undoable Gantt change, keeping the
 * sprint id and name for both sides. inverse swaps ids and names together, so each name stays with
 * its id.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper

class BarSprintChange(
    val rowId: Long, val newValue: Long?, val oldValue: Long?, private val newSprintName: String?,
    private val oldSprintName: String?
) : GanttChange {

    override fun inverse(): BarSprintChange =
        BarSprintChange(rowId, oldValue, newValue, oldSprintName, newSprintName)

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitBarSprintChange(this)

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)

        // Only a positive new sprint id counts as a sprint. A null, zero or negative id selects
        // the backlog message, for example 0 reads as backlog. The old sprint never appears in the
        // text.
        return if (newValue != null && newValue > 0) {
            i18nHelper.getText("s.gantt.change.sprint", arrayOf(rowDesc, newSprintName))
        } else {
            i18nHelper.getText("s.gantt.change.sprint.backlog", rowDesc)
        }
    }
}
