/*
 * Projects dates for a board's future sprints and hands them out in groups. The constructor reads
 * the board's sprint start day and length, picks the date from which the first group is placed,
 * and splits future sprints into groups sized by the number of active sprints. Each next call
 * places one group straight after the previous one and returns copies that carry the new dates.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.agile.Sprint
import com.almworks.structure.gantt.gantt.Gantt
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

internal class FutureSprintsIterator(
  rapidViewId: Long,
  boardSprints: List<Sprint>,
  gantt: Gantt
) : Iterator<List<Sprint>> {

  private val startDay: DayOfWeek
  private val weeks: Int
  private val defaultStart: LocalDate
  private val sprintChunks: List<List<Sprint>>
  private var lastSprintEndDate: LocalDate
  private var index = 0

  /**
   * A sprint length of zero or fewer weeks makes hasNext false, so the iterator yields no groups.
   */
  private val validConfiguration: Boolean
    get() = weeks > 0

  init {
    defaultStart = gantt.startDate
    val boardSprintSettings = gantt.sprintsAndVersionsSettings.getBoardSprintSettings(rapidViewId)
    startDay = boardSprintSettings.startDay
    weeks = boardSprintSettings.weeks
    val activeSprintsCount = boardSprints.count { it.state == Sprint.State.ACTIVE }
    // With no active sprint, dates start the day after the end of the last closed sprint in list
    // order, or at the Gantt start date if there is none.
    lastSprintEndDate = if (activeSprintsCount == 0) {
      boardSprints.lastOrNull { it.state == Sprint.State.CLOSED }?.endDate?.plusDays(1) ?: defaultStart
    } else {
      boardSprints.filter { it.state == Sprint.State.ACTIVE }
        .sortedBy { it.adjustedEndDate }
        .lastOrNull()?.adjustedEndDate?.plusDays(1) ?: defaultStart
    }
    // future sprints are grouped by the number of active sprints running in parallel
    sprintChunks = boardSprints.filter { it.state == Sprint.State.FUTURE }
      .chunked(activeSprintsCount.coerceAtLeast(1))
  }

  override fun hasNext(): Boolean {
    return validConfiguration && index < sprintChunks.size
  }

  override fun next(): List<Sprint> {
    if (!hasNext()) throw NoSuchElementException()
    val sprints = sprintChunks[index]
    index++
    val startDate = getSprintStartDate(lastSprintEndDate.minusDays(1), startDay)
    // Since start is a startDay, this end is one too, so the next group begins on this end date.
    lastSprintEndDate = startDate.plusWeeks(weeks.toLong())
    return sprints.map {
      Sprint(it.rapidViewId, it.sprintId, it.name, startDate, lastSprintEndDate, null, it.state, it.sequence, it.goal)
    }
  }

  private fun getSprintStartDate(lastSprintEndDate: LocalDate, startDay: DayOfWeek) =
    lastSprintEndDate.with(TemporalAdjusters.next(startDay))
}
