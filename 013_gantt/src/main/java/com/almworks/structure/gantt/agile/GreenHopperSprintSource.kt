/*
 * Reads a board's sprints straight from the Jira Agile integration for the given user. Sprints are
 * fetched only when a nonzero GreenHopper version is reported and rapid views are supported; a
 * missing rapid view, unsupported integration or any exception yields an empty list.
 */
package com.almworks.structure.gantt.agile

import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.gantt.log.createLogger
import com.atlassian.jira.user.ApplicationUser

class GreenHopperSprintSource(private val jiraAgile: GreenHopperIntegration) : GanttSprintSource {
  override fun getSprints(boardId: Long, user: ApplicationUser?): List<Sprint> {
    try {
      if (jiraAgile.getGreenHopperVersion() != 0 && jiraAgile.supportsRapidViews()) {

        val rapidView = jiraAgile.getRapidView(user, boardId)
        if (rapidView == null) {
          logger.warn("Unable to get rapidView for user {} for boardId {}", user, boardId)
          return listOf<Sprint>()
        } else {
          return jiraAgile.getSprintServicesWrapper().getSprints(user, rapidView)
        }
      }
    } catch (e: Exception) {
      // A null user is logged as "<null>".
      val key = user?.key ?: "<null>"
      logger.error("Failed to load sprints from the Agile Board #${boardId} for $key", e)
    }

    return listOf<Sprint>()
  }

  companion object {
    private val logger = createLogger()
  }
}
