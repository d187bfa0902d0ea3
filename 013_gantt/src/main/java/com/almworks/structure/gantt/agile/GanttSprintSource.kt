/*
 * Fetches a board's sprints as seen by a given, possibly null, user.
 */
package com.almworks.structure.gantt.agile

import com.almworks.structure.commons.agile.Sprint
import com.atlassian.jira.user.ApplicationUser

interface GanttSprintSource {
  fun getSprints(boardId: Long, user: ApplicationUser?) : List<Sprint>
}
