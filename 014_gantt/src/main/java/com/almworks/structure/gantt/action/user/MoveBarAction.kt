/*
 * Records a manual move of a Gantt bar to new start and finish times for one row. Its forward and
 * undo texts both come from one shared message key filled with the row's description.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Either date may be null, and neither the dates nor zoneId affect the texts below.
 */
data class MoveBarAction(
    override val rowId: Long,
    val zoneId: ZoneId,
    val startDate: LocalDateTime?,
    val finishDate: LocalDateTime?
) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
        i18n.getText(
            "s.gantt.change.scheduling.manually-scheduled",
            rowDescriptionProvider.getDescription(rowId)
        )

    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String =
        i18n.getText(
            "s.gantt.change.scheduling.manually-scheduled",
            rowDescriptionProvider.getDescription(rowId)
        )
}
