/*
 * Represents a request to switch one row between automatic and manual scheduling. Visitors receive
 * it through visitSchedulingModeChange, and its inverse flips the flag.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

import java.time.ZoneId

@PublicApi
class ForceAutoSchedulingChange(rowId: Long, zoneId: ZoneId, val autoSchedule: Boolean) : GanttBarChange(rowId, zoneId) {

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? {
        return visitor.visitSchedulingModeChange(this)
    }

    override fun inverse() = ForceAutoSchedulingChange(rowId, zoneId, !autoSchedule)

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        // The key is built from the flag, so true gives "s.gantt.change.scheduling.to-auto" and
        // false gives "...to-manual", with the row description as the argument.
        return i18n.getText("s.gantt.change.scheduling.to-" + (if (autoSchedule) "auto" else "manual"), rowDescriptionProvider.getDescription(rowId))
    }
}
