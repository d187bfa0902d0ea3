/*
 * Collects one nanosecond duration per timed stage and turns them into a GanttTimingDetails
 * summary. Callers report each stage through actionCompleted as it finishes, then call timings to
 * read the results; the logger is created on first use.
 */
package com.almworks.structure.gantt.perfstats

import com.almworks.structure.gantt.log.logger
import org.slf4j.Logger

class PerformanceDataProvider {
    val logger: Logger by logger()

    private val actionTimings = mutableMapOf<PerformanceAction, Long>()

    fun actionCompleted(action: PerformanceAction, nanos: Long) {
        // The first registration wins: a second call for the same action keeps the earlier value
        // and only logs a warning.
        val previous = actionTimings[action]
        if (previous != null) {
            logger.warn("Execution time for $action already registered")
        } else {
            actionTimings[action] = nanos
        }
    }

    fun timings(): GanttTimingDetails = GanttTimingDetails(
        basicGraphNanos = getActionTime(PerformanceAction.BASIC_GRAPH_TIME),
        attributesNanos = getActionTime(PerformanceAction.ATTRIBUTES_TIME),
        ganttGraphNanos = getActionTime(PerformanceAction.GANTT_GRAPH_TIME),
        schedulingNanos = getActionTime(PerformanceAction.SCHEDULING_TIME),
        slackAndProgressNanos = getActionTime(PerformanceAction.SLACK_AND_PROGRESS_TIME),
        resourceAllocationNanos = getActionTime(PerformanceAction.RESOURCE_ALLOCATION_TIME),
        linkExtractionTime = getActionTime(PerformanceAction.LINK_EXTRACTION_TIME)
    )

    private fun getActionTime(action: PerformanceAction): Long {
        // A stage that was never reported shows as 0 in the summary instead of failing.
        return actionTimings[action] ?: 0
    }
}
