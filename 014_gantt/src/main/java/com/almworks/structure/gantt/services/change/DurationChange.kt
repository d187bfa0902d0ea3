/*
 * Records a change to a row's explicitly set duration. inverse swaps the old and new values, and
 * of builds a change from two REST scheduled states whose durations are in milliseconds.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi
import java.time.Duration

/**
 * Represents a change of the explicitly specified duration.
 */
@PublicApi
class DurationChange(
    val rowId: Long,
    val newDuration: Duration?,
    val oldDuration: Duration?,
) : GanttChange {

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
        visitor.visitDurationChange(this)

    /**
     * Applying this change and then its inverse ends with oldDuration again.
     */
    override fun inverse(): DurationChange {
        return DurationChange(rowId, oldDuration, newDuration)
    }

    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        val rowDesc = rowDescriptionProvider.getDescription(rowId)
        return i18n.getText("s.gantt.change.scheduling.duration-changed", rowDesc)
    }

    override fun toString(): String {
        return "DurationChange{" +
                "newDuration=" + newDuration +
                ", oldDuration=" + oldDuration +
                '}'
    }

    companion object {
        @JvmStatic
        fun of(rowId: Long, newState: RestScheduledState, oldState: RestScheduledState): DurationChange {
            // A negative new duration becomes null, which clears the explicit value: -1 gives
            // null, while 3600000 gives one hour.
            val newDuration =
                newState.duration?.takeIf { it >= 0 }
                    ?.let(Duration::ofMillis)
            // The old duration has no sign check, so it is converted exactly as sent.
            val oldDuration = oldState.duration?.let(Duration::ofMillis)
            return DurationChange(rowId, newDuration, oldDuration)
        }
    }
}
