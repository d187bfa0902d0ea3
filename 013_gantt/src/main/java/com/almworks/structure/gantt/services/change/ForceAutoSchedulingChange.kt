/*
 * Records forcing one Gantt row into automatic or manual scheduling. Visitors handle it as a
 * scheduling mode change, inverse flips the flag, and the description key ends in to-auto or
 * to-manual according to that flag.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper
import java.time.ZoneId

class ForceAutoSchedulingChange(
        rowId: Long,
        zoneId: ZoneId,
        val autoSchedule: Boolean
) : GanttBarChange(rowId, zoneId) {

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>) = visitor.visitSchedulingModeChange(this)
    override fun inverse() = ForceAutoSchedulingChange(rowId, zoneId, !autoSchedule)
    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider) =
            i18nHelper.getText("s.gantt.change.scheduling.to-${if (autoSchedule) "auto" else "manual"}",
                    rowDescriptionProvider.getDescription(rowId))
}
