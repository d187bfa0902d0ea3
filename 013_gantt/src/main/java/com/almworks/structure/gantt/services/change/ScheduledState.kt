/*
 * Holds a schedule snapshot: nullable start, finish and deadline times, a leveling delay, an
 * auto-schedule flag and a duration; SchedulingChange keeps an old and a new one per edit.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import java.time.Duration
import java.time.LocalDateTime

class ScheduledState(val start: LocalDateTime?,
                     val finish: LocalDateTime?,
                     val deadline: LocalDateTime? = null,
                     val levelingDelay : Long? = null,
                     val autoSchedule: Boolean? = false,
                     val duration: Duration? = null) {

    /**
     * Only the three dates count, so a state carrying just a delay, duration or flag is not
     * manual.
     */
    fun hasManualSchedule(): Boolean {
        return start != null || finish != null || deadline != null
    }

    /**
     * Omits levelingDelay and duration.
     */
    override fun toString(): String {
        return "ScheduledState{" +
                ", start=" + start +
                ", finish=" + finish +
                ", deadline=" + deadline +
                ", autoSchedule=" + autoSchedule +
                '}'
    }

    companion object {
        /**
         * Null date, deadline and duration fields stay null; the duration number is read as
         * milliseconds.
         */
        @JvmStatic
        fun of(state: RestScheduledState) = ScheduledState(
            state.startDateTimeId?.let { CalendarUtils.toLocalDateTime(it) },
            state.finishDateTimeId?.let { CalendarUtils.toLocalDateTime(it) },
            state.deadlineId?.let { CalendarUtils.toLocalDateTime(it) },
            state.levelingDelay,
            state.autoSchedule,
            state.duration?.let { Duration.ofMillis(it) }
        )
    }
}
