/*
 * Names the timed stages whose nanosecond durations PerformanceDataProvider records and reports.
 */
package com.almworks.structure.gantt.perfstats

enum class PerformanceAction {
    LINK_EXTRACTION_TIME,
    BASIC_GRAPH_TIME,
    ATTRIBUTES_TIME,
    GANTT_GRAPH_TIME,
    SCHEDULING_TIME,
    SLACK_AND_PROGRESS_TIME,
    RESOURCE_ALLOCATION_TIME
}
