/*
 * Snapshots a Gantt bar's type, start, finish and progress as a value, with BACKLOG_TIMESTAMP
 * marking bars that sit in the backlog.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar

data class BaselineBar @JvmOverloads constructor(val type: BarType,
                       val start: Long,
                       val finish: Long,
                       val progress: Double?,
                       val isMilestoneAtSameDayStart : Boolean = false) {
    /**
     * True when either end holds the sentinel, so a bar with only one -1 end also counts.
     */
    val isInBacklog: Boolean get() = start == BACKLOG_TIMESTAMP || finish == BACKLOG_TIMESTAMP

    companion object {
        const val BACKLOG_TIMESTAMP: Long = -1L

        @JvmStatic
        fun of(bar: GanttBar) : BaselineBar {
            // Backlog bars get the sentinel at both ends and a false milestone flag.
            return if (bar.isInBacklog) {
                BaselineBar(bar.barType, BACKLOG_TIMESTAMP, BACKLOG_TIMESTAMP, bar.progress, false)
            } else BaselineBar(
                bar.barType,
                bar.startTimestamp,
                bar.finishTimestamp,
                bar.progress,
                bar.isMilestoneAtSameDayStart
            )
        }
    }
}
