/*
 * Holds one board sprint and orders sprints by state, then by sequence; the date constructor
 * stores each date as the start of that day, and the date getters cut the time off again.
 */
package com.almworks.jira.structure.agile

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class Sprint(val rapidViewId: Long, val sprintId: Long, val name: String, val startDateTime: LocalDateTime?,
    val endDateTime: LocalDateTime?, val completeDateTime: LocalDateTime?, val state: Sprint.State,
    val sequence: Long, val goal: String?) : Comparable<Sprint> {

    /**
     * Each non-null date becomes that day at 00:00 through dayStart, while a null date stays null.
     */
    constructor(rapidViewId: Long, sprintId: Long, name: String, startDate: LocalDate?, endDate: LocalDate?,
        completeDate: LocalDate?, state: State, sequence: Long, goal: String?) :
        this(
            rapidViewId = rapidViewId,
            sprintId = sprintId,
            name = name,
            startDateTime = startDate?.dayStart(),
            endDateTime = endDate?.dayStart(),
            completeDateTime = completeDate?.dayStart(),
            state = state,
            sequence = sequence,
            goal = goal
        )

    val startDate get() = startDateTime?.toLocalDate()

    val endDate get() = endDateTime?.toLocalDate()

    val completeDate get() = completeDateTime?.toLocalDate()

    val isClosed
        get() = state == State.CLOSED

    /**
     * A FUTURE sprint with sequence 1 sorts after an ACTIVE sprint with sequence 5, because state
     * is compared first and sequence only breaks ties.
     */
    override fun compareTo(other: Sprint): Int {
        val st = state.compareTo(other.state)
        if (st != 0) return st
        return sequence.compareTo(other.sequence)
    }

    /**
     * The order of these constants is the sort order used by compareTo, so reordering them changes
     * how sprints sort.
     */
    enum class State {
        ACTIVE, FUTURE, CLOSED
    }

    companion object {
        private fun LocalDate.dayStart(): LocalDateTime = LocalDateTime.of(this, LocalTime.MIN)
    }
}
