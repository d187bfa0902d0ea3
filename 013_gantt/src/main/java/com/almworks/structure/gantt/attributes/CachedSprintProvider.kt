/*
 * Resolves a gantt's sprints by board id and sprint id, fetching each board's sprints on first use
 * and reusing them for the life of the instance. Fetches run as the owner of the gantt's
 * structure, which is looked up once at construction.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.agile.Sprint
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.jira.user.ApplicationUser

private class CachedSprintProvider(val jiraAgile: GreenHopperIntegration, val gantt: Gantt, val structureManager: StructureManager, private val ganttFeatures: GanttFeatures) {

    private val user: ApplicationUser? = GanttUtils.getStructureOwner(structureManager, gantt.structureId)
    /**
     * Keyed by board id. A board whose fetch returned nothing is stored as an empty map, so it is
     * not fetched again.
     */
    private val sprintsByBoard: MutableMap<Long, Map<Long, Sprint>> = LinkedHashMap()

    // Sprints of a board are loaded once and then looked up by sprint id
    fun resolveSprint(rapidViewId: Long?, sprintId: Long?): Sprint? =
            if (rapidViewId == null || sprintId == null) null else sprintsByBoard.getOrPut(rapidViewId) {
                jiraAgile.getSprints(rapidViewId, gantt, user, ganttFeatures).associateBy { it.sprintId }
            }[sprintId]
}
