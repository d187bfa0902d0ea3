/*
 * Extends the feature-flag contract with scheduling and leveling limits, sizes and counts; three
 * of them are writable, the rest read-only.
 */
package com.almworks.structure.gantt.settings

import com.almworks.integers.LongSet

interface GanttDarkFeatures : GanttFeatures {

    var schedulingTimeLimit: Long

    val maxTextEstimate: Long

    val excludedFromScheduling: LongSet

    /**
     * A switch keyed by structure id, unlike the global flags read through isEnabled.
     */
    fun setSchedulingEnabled(structureId: Long, enabled: Boolean)

    var maxCountOfPreservedDecisions: Long

    var percentagesOfPreservedDecisions: Long

    val levelingProgressReportingPeriod: Long

    val levelingRequiresControl: Boolean

    val maxRecentBaselines: Int

    val levelingAuditSize: Int

    val levelingThreadPoolSize: Int

    val levelingTaskLimit: Int

}
