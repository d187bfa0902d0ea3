/*
 * Holds the nanosecond durations of seven Gantt build stages and renders them as a one-line
 * summary in whole milliseconds. Values are fixed at construction; PerformanceDataProvider fills
 * them from its recorded stage timings, with 0 for any stage never reported.
 */
package com.almworks.structure.gantt.perfstats

import kotlin.math.roundToLong

class GanttTimingDetails(
    private val basicGraphNanos: Long,
    private val attributesNanos: Long,
    private val ganttGraphNanos: Long,
    private val schedulingNanos: Long,
    private val slackAndProgressNanos: Long,
    private val resourceAllocationNanos: Long,
    private val linkExtractionTime: Long
) {
    override fun toString(): String {
        return "Timings {" +
                "basicGraph=" + getMillis(basicGraphNanos) +
                ", attributes=" + getMillis(attributesNanos) +
                ", ganttGraph=" + getMillis(ganttGraphNanos) +
                ", scheduling=" + getMillis(schedulingNanos) +
                ", slackAndProgress=" + getMillis(slackAndProgressNanos) +
                ", resourceAllocation=" + getMillis(resourceAllocationNanos) +
                ", linkExtractionTime=" + getMillis(linkExtractionTime) +
                "}"
    }

    companion object {
        private fun getMillis(deltaTime: Long): Long {
            // Rounds to the nearest millisecond rather than truncating; for example 1_500_000 ns
            // gives 1.5 and becomes 2, while 1_499_999 ns becomes 1.
            return (1.0 * deltaTime / 1_000_000).roundToLong()
        }
    }
}
