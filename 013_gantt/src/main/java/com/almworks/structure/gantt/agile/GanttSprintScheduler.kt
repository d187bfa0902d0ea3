/*
 * Supplies the sprints of one board for placement on a Gantt chart.
 */
package com.almworks.structure.gantt.agile

import com.almworks.structure.commons.agile.Sprint

interface GanttSprintScheduler {
  fun scheduleSprints(boardId: Long) : List<Sprint>
}
