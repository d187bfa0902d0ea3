package com.almworks.structure.gantt.gantt

import java.time.DayOfWeek

/**
 * How future sprints are laid out on the chart: the weekday a sprint starts on and its length in
 * weeks.
 */
data class SprintsSettings(val startDay: DayOfWeek, val weeks: Int) {
    companion object {
        @JvmField
        val DEFAULT_START_DAY: DayOfWeek = DayOfWeek.MONDAY

        const val DEFAULT_WEEKS = 2

        /**
         * Each call gives a new instance, which equals any other default through data class
         * equality.
         */
        @JvmStatic
        fun defaultSettings() = SprintsSettings(DEFAULT_START_DAY, DEFAULT_WEEKS)
    }
}
