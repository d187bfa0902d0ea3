/*
 * Records a change to a row's duration as nullable Durations and, unlike bar changes, carries no
 * time zone. The factory builds it from REST scheduled states, and inverse swaps the two values.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper
import java.time.Duration

class DurationChange(
    val rowId: Long,
    val newDuration: Duration?,
    val oldDuration: Duration?
) : GanttChange {
    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? = visitor.visitDurationChange(this)
    override fun inverse() = DurationChange(rowId, oldDuration, newDuration)
    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18nHelper.getText("s.gantt.change.scheduling.duration-changed", rowDesc)
    }

    /**
     * The row id is left out of this text.
     */
    override fun toString(): String {
        return "DurationChange{" +
                "newDuration=" + newDuration +
                ", oldDuration=" + oldDuration +
                '}'
    }

    companion object {
        @JvmStatic
        fun of(rowId: Long, newState: RestScheduledState, oldState: RestScheduledState): DurationChange {
            // Durations arrive in milliseconds. Null, zero or negative values become null, so
            // 3600000 gives one hour while 0 records no duration.
            return DurationChange(
                    rowId,
                    newState.duration?.takeIf { it > 0L }?.let { Duration.ofMillis(it) },
                    oldState.duration?.takeIf { it > 0L }?.let { Duration.ofMillis(it) })
        }
    }
}
