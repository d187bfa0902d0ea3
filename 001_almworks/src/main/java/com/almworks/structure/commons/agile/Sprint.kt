/*
 * Holds an agile sprint's identity, dates, state and ordering, and implements the structure API
 * sprint interface. Dates are exposed as local dates, and sprints sort by state and then by
 * sequence.
 */
package com.almworks.structure.commons.agile

import java.time.LocalDate
import java.time.ZonedDateTime

data class Sprint(
        val rapidViewId: Long?,
        val sprintId : Long,
        val name: String,
        val startDateTime: ZonedDateTime?,
        val endDateTime: ZonedDateTime?,
        val completeDateTime: ZonedDateTime?,
        val state: State,
        val sequence: Long,
        val goal: String?
) : Comparable<Sprint>, com.almworks.jira.structure.api.agile.Sprint {
    /**
     * Keeps the calendar date in the datetime's own zone; null when no start is set.
     */
    val startDate: LocalDate?
        get() = startDateTime?.toLocalDate()
    val endDate: LocalDate?
        get() = endDateTime?.toLocalDate()
    val completeDate: LocalDate?
        get() = completeDateTime?.toLocalDate()

    val isClosed: Boolean
        get() = state == State.CLOSED

    override fun compareTo(other: Sprint): Int {
        // Enum declaration order decides this step: ACTIVE, then FUTURE, then CLOSED. For example,
        // an active sprint with sequence 9 sorts before a future sprint with sequence 1.
        val stateCmp = state.compareTo(other.state)
        if (stateCmp != 0) return stateCmp
        return sequence.compareTo(other.sequence)
    }

    override fun getId() = sprintId
    override fun getSprintName() = name

    enum class State {
        ACTIVE,
        FUTURE,
        CLOSED
    }
}
