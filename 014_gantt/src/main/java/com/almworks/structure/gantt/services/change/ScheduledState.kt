/*
 * Holds a bar's scheduled values: start, finish, milestone, leveling delay, auto-schedule flag and
 * duration, any of which may be null. It can also be built from the REST form.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import com.atlassian.annotations.PublicApi

import java.time.Duration
import java.time.LocalDateTime

import kotlin.jvm.JvmStatic

@PublicApi
class ScheduledState(
        val start: LocalDateTime?,
        val finish: LocalDateTime?,
        val milestone: LocalDateTime? = null,
        val levelingDelay: Long? = null,
        val autoSchedule: Boolean? = false,
        val duration: Duration? = null,
) {
    /**
     * Only the three dates count here; a leveling delay, duration or auto flag alone gives false.
     */
    fun hasManualSchedule() = start != null || finish != null || milestone != null

    /**
     * The leveling delay and duration are left out of this text.
     */
    override fun toString(): String {
        return "ScheduledState{" +
                ", start=" + start +
                ", finish=" + finish +
                ", milestone=" + milestone +
                ", autoSchedule=" + autoSchedule +
                '}'
    }

    companion object {
        /**
         * Date ids are converted through CalendarUtils, and the duration is read as milliseconds,
         * so 3600000 becomes one hour. Null inputs stay null, including autoSchedule, which here
         * does not fall back to its default of false.
         */
        @JvmStatic
        fun of(state: RestScheduledState) = ScheduledState(
                state.startDateTimeId?.let { CalendarUtils.toLocalDateTime(it) },
                state.finishDateTimeId?.let { CalendarUtils.toLocalDateTime(it) },
                state.milestoneId?.let { CalendarUtils.toLocalDateTime(it) },
                state.levelingDelay,
                state.autoSchedule,
                state.duration?.let { Duration.ofMillis(it) }
        )
    }
}
