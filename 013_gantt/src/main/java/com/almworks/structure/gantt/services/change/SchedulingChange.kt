/*
 * Records one scheduling edit of a row as old and new ScheduledState plus a change type and
 * trim-down flag; inversion and the description work from that state pair.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper
import java.time.ZoneId

open class SchedulingChange(rowId: Long,
                            zoneId: ZoneId,
                            val type: SchedulingChangeType,
                            val isTrimDownAllowed: Boolean,
                            val newState: ScheduledState,
                            val oldState: ScheduledState) : GanttBarChange(rowId, zoneId) {

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>?>): Result<GanttChange>? {
        return visitor.visitSchedulingChange(this)
    }

    // Old and new states swap places
    override fun inverse(): SchedulingChange =
            SchedulingChange(rowId, zoneId, type, isTrimDownAllowed, oldState, newState)

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider) : String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)

        // A date counts only when the new state sets it and it differs from the old one, so moving
        // start from 09:00 to 10:00 is manual while clearing start to null is not.
        val manuallyScheduled = (newState.start != null && newState.start != oldState.start) ||
                (newState.finish != null && newState.finish != oldState.finish) ||
                (newState.deadline != null && newState.deadline != oldState.deadline)
        // Any other edit, such as one touching only duration or the auto-schedule flag, yields an
        // empty description.
        return when {
            manuallyScheduled -> i18nHelper.getText("s.gantt.change.scheduling.manually-scheduled", rowDesc)
            else -> ""
        };
    }

    override fun toString(): String {
        return "SchedulingChange{" +
                "myNewState=" + newState +
                ", myOldState=" + oldState +
                ", myTrimDownAllowed=" + isTrimDownAllowed +
                '}'
    }

}
