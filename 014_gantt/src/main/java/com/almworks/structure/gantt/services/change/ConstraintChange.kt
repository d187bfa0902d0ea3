/*
 * Records setting or removing a row's constraint and keeps the previous one so the change can be
 * reversed and described. A null in either slot means the row has no constraint.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.GanttConstraint
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi
import java.time.ZoneId

/**
 * Represents a change to the row constraint.
 *
 * @param newConstraint new row constraint (or null to remove any constraint)
 */
@PublicApi
class ConstraintChange(
    rowId: Long,
    zoneId: ZoneId,
    val newConstraint: GanttConstraint?,
    private val myOldConstraint: GanttConstraint?,
) : GanttBarChange(rowId, zoneId) {

    /**
     * Swapping the two constraints means that undoing a removal, where newConstraint is null, sets
     * myOldConstraint again.
     */
    override fun inverse(): ConstraintChange =
        ConstraintChange(rowId, zoneId, myOldConstraint, newConstraint)

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitConstraintChange(this)

    /**
     * The message names only the row, not the old or new constraint.
     */
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.constraint", rowDesc)
    }
}
