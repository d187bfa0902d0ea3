/*
 * Caches the sprint list for each board, loading it once from the sprint source on behalf of the
 * owner. Depending on the Gantt's generateDates setting, stored future sprints are replaced by
 * generated ones, or sprints without dates are dropped; either way the result is sorted by sprint
 * id.
 */
package com.almworks.structure.gantt.agile

import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.commons.agile.Sprint.State.FUTURE
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.util.hasDates
import com.atlassian.jira.user.ApplicationUser

class CachedGanttSprintScheduler(private val sprintSource: GanttSprintSource,
                                 private val gantt: Gantt, private val owner: ApplicationUser?) : GanttSprintScheduler {

  private val sprintsByBoard = HashMap<Long, List<Sprint>>()

  override fun scheduleSprints(boardId: Long): List<Sprint> =
    sprintsByBoard.computeIfAbsent(boardId, this::loadSprints)

  private fun loadSprints(boardId: Long): List<Sprint> {
    val boardSprints = sprintSource.getSprints(boardId, owner)
    if (boardSprints.isEmpty()) return emptyList()

    val sprints = if (gantt.sprintsAndVersionsSettings.generateDates) {
      val futureSprintsIt = FutureSprintsIterator(boardId, boardSprints, gantt)
      // Each iterator step yields a collection, and flatten joins them after the non-future
      // sprints.
      boardSprints.filter { it.state != FUTURE } + futureSprintsIt.asSequence().flatten()
    } else {
      boardSprints.filter { it.hasDates() }
    }
    return sprints.sortedBy { it.sprintId }
  }
}
