package com.almworks.structure.gantt.settings

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.atlassian.annotations.PublicSpi

import java.time.Duration

/**
 * Notice: this interface contains experimental methods that can be changed or removed without any warning
 */
@PublicSpi
interface GanttDarkFeatures: GanttFeatures {
    /**
     * Time [ms] to create a new CPM schedule from scratch
     */
    var schedulingTimeLimit: Long
    /**
     * Options below are marked experimental in the interface notice and may change without
     * warning.
     */
    val maxCustomEstimate: Long
    val excludedFromScheduling: LongSet
    /**
     * Together with excludedFromScheduling, this lets individual structures be kept out of
     * scheduling.
     */
    fun setSchedulingEnabled(structureId: Long, enabled: Boolean)

    /**
     * Agent can prepare and cache [maxCountOfPreservedDecisions] * [percentagesOfPreservedDecisions] / 100
     * scheduling requests
     */
    var percentagesOfPreservedDecisions: Long
    /**
     * With 200 here and a percentage of 50, the agent prepares and caches 100 requests.
     */
    var maxCountOfPreservedDecisions: Long
    /**
     * Leveling progress is reported once per this period.
     */
    val levelingProgressReportingPeriod: Long
    val levelingRequiresControl: Boolean
    val maxRecentSandboxes: Int
    val maxRecentBaselines: Int
    val levelingAuditSize: Int
    val levelingThreadPoolSize: Int
    val levelingTaskLimit: Int
    val recalculateGanttChartBeforeLeveling: Boolean
    val levelingMaxIterations: Int

    /**
     * The format of durations shown as text.
     */
    val textDurationFormat: ValueFormat<String>

    /**
     * Duration for agent to give up on outdated batch changes when there are too many of them so the batch does not
     * hang on time-consuming changes with obsolete intermediate results. When timeout happens we tell the frontend
     * to drop underlying changes and fetch chart state from the server.
     */
    val updateTimeout: Duration

    /**
     * Page size used when listing sandbox history.
     */
    val sandboxHistoryLogPageSize: Int
}
