package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.config.ServerGanttServiceProviderManager

/**
 * A gantt has agile on when a slice of its configuration schedules by sprints (`useSprintForManualScheduling`):
 * then a sprint's change redraws all its rows.
 */
class GanttConfigHelper(private val serviceProviderManager: ServerGanttServiceProviderManager) : ConfigHelper {
    /**
     * One slice with the flag is enough. A slice without it counts as off, and a configuration
     * with no slices is off.
     */
    override fun hasAgileEnabled(ganttId: Long): Boolean =
        serviceProviderManager.getServiceProvider(ganttId).config
            .seqSliceParams { params, _ -> params.getBoolean("useSprintForManualScheduling", false) }
            .any { it }
}
