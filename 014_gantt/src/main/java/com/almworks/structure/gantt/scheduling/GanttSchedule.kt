/*
 * Holds a bar's start and finish timestamps, built through the of factories from raw values or
 * from a GanttBar. Callers read the edges through a TimeAxis, so code running on a reversed axis
 * can use getStart and getFinish unchanged.
 */
package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.BarType.MILESTONE
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.scheduling.TimeAxis.STRAIGHT
import kotlin.jvm.JvmStatic

class GanttSchedule private constructor(
        private val start: Long,
        private val finish: Long,
        val isMilestoneAtSameDayStart: Boolean
) : GanttScheduleResult() {

    companion object {

        @JvmStatic
        fun of(start: Long, finish: Long) =
                GanttSchedule(start, finish)

        @JvmStatic
        fun of(milestone: Long, isMilestoneAtSameDayStart: Boolean) =
                GanttSchedule(milestone, isMilestoneAtSameDayStart)

        @JvmStatic
        fun of(bar: GanttBar) =
                when (bar.barType) {
                    // A milestone collapses to one instant, its finish timestamp; for example
                    // finishTimestamp 500 gives start 500 and finish 500.
                    MILESTONE -> of(bar.finishTimestamp, bar.isMilestoneAtSameDayStart)
                    else -> of(bar.startTimestamp, bar.finishTimestamp)
                }
    }

    /**
     * Plain ranges always have the same-day-start flag false.
     */
    constructor(start: Long, finish: Long) : this(start, finish, false)

    constructor(milestone: Long, isMilestoneAtSameDayStart: Boolean) : this(milestone, milestone, isMilestoneAtSameDayStart)

    // On any axis other than STRAIGHT, start and finish swap roles
    fun getStart(axis: TimeAxis) = if (axis == STRAIGHT) start else finish

    fun getFinish(axis: TimeAxis) = if (axis == STRAIGHT) finish else start
}
