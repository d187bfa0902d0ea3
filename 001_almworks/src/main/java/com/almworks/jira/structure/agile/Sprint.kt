/*
 * Holds one sprint of a board, with optional start, end and completion times that can also be
 * built from whole dates. Sprints sort by state first, in the order active, future, closed, then
 * by sequence.
 */
package com.almworks.jira.structure.agile

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

data class Sprint(val rapidViewId: Long,
                  val sprintId: Long,
                  val name: String,
                  val startDateTime: ZonedDateTime?,
                  val endDateTime: ZonedDateTime?,
                  val completeDateTime: ZonedDateTime?,
                  val state: State,
                  val sequence: Long,
                  val goal: String?) : Comparable<Sprint> {
  /**
   * Each date becomes the start of that day in the system default zone, so the date getters return
   * the same dates.
   */
  constructor(
    rapidViewId: Long,
    sprintId: Long,
    name: String,
    startDate: LocalDate?,
    endDate: LocalDate?,
    completeDate: LocalDate?,
    state: State,
    sequence: Long,
    goal: String?
  ) : this(rapidViewId, sprintId, name, startDate?.dayStart(), endDate?.dayStart(), completeDate?.dayStart(), state, sequence, goal)

  val startDate get() = startDateTime?.toLocalDate()
  val endDate get() = endDateTime?.toLocalDate()
  val completeDate get() = completeDateTime?.toLocalDate()

  val isClosed get() = state == State.CLOSED

  /**
   * An active sprint with sequence 9 sorts before a future one with sequence 1.
   */
  override fun compareTo(other: Sprint): Int {
    val cmp = state.compareTo(other.state)
    if (cmp != 0) return cmp
    return java.lang.Long.compare(sequence, other.sequence)
  }

  enum class State {
    ACTIVE,
    FUTURE,
    CLOSED
  }

  companion object {
    // Start of the day in the system default time zone
    private fun LocalDate.dayStart(): ZonedDateTime = this.atStartOfDay(ZoneId.systemDefault())
  }
}
