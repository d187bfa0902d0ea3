/*
 * Records replacing a Gantt row's constraint; either side may be null. Undo is the same change
 * with the two constraints swapped, and the description names only the row.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.GanttConstraint
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper
import java.time.ZoneId

class ConstraintChange(
    rowId: Long, zoneId: ZoneId,
    val newConstraint: GanttConstraint?,
    private val myOldConstraint: GanttConstraint?
) : GanttBarChange(rowId, zoneId) {
    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? = visitor.visitConstraintChange(this)
    /**
     * Swapping twice gives back the original pair, so the inverse of the inverse redoes the
     * change.
     */
    override fun inverse() = ConstraintChange(rowId, zoneId, myOldConstraint, newConstraint)
    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18nHelper.getText("s.gantt.change.constraint", rowDesc)
    }
}
