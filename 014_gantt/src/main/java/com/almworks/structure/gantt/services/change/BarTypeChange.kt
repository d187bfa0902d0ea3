/*
 * Records a switch of one row's bar type from an old value to a new one. Applying it hands the
 * change to the visitor's bar-type handler, and inverting it swaps the old and new values.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
class BarTypeChange(
    val rowId: Long,
    val newBarType: BarType?,
    private val myOldBarType: BarType?
) : GanttChange {
    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>) =
        visitor.visitBarTypeChange(this)

    /**
     * Swapping the old and new values gives the undo step, so inverting twice yields an equal
     * change.
     */
    override fun inverse() = BarTypeChange(rowId, myOldBarType, newBarType)

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        i18n.getText("s.gantt.change.bar-type",
            rowDescriptionProvider.getDescription(rowId),
            i18n.getText("s.gantt.bar-type.+$newBarType")
        )
}
