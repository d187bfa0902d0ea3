/*
 * Creates estimation settings for a slice, taking from the Jira time tracking configuration
 * whether time tracking is enabled and whether it runs in legacy mode.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.config.SliceParams
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration

class EstimationSettingsFactoryImpl(private val timeTrackingConfiguration: TimeTrackingConfiguration) : EstimationSettingsFactory {
    override fun create(sliceParams: SliceParams): EstimationSettings {
        val isLegacyTimeTracking = timeTrackingConfiguration.mode == TimeTrackingConfiguration.Mode.LEGACY
        return EstimationSettings(sliceParams, timeTrackingConfiguration.enabled(), isLegacyTimeTracking)
    }
}
