/*
 * Answers agile feature checks through GreenHopper integration. Sprints count as enabled when a
 * sprint spec is found, and relevant sprints follow the sprint services wrapper.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.commons.agile.GreenHopperIntegration

class ServerAgileHelper(private val greenHopperIntegration: GreenHopperIntegration) : AgileHelper {
    @Suppress("MemberVisibilityCanBePrivate")
    override val isSprintsEnabled: Boolean get() = GanttSprintLoaderProvider.getSprintSpec(greenHopperIntegration) != null

    override val isRelevantSprintsEnabled: Boolean
        get() = greenHopperIntegration.sprintServicesWrapper.isRelevantSprintsEnabled()
}
