/*
 * Works out dates for a board's future sprints for a Gantt chart, one group at a time. The
 * constructor reads the board's start weekday and sprint length in weeks. It finds the day after
 * the current active or last closed sprints. It splits future sprints into groups as large as the
 * active sprint count. Each next() dates one group and moves lastSprintEndDate to that group's
 * end, so groups follow each other.
 */
package com.almworks.structure.gantt.agile

import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.gantt.attributes.adjustedEndDate
import com.almworks.structure.gantt.gantt.Gantt
import com.atlassian.annotations.PublicApi
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjuster
import java.time.temporal.TemporalAdjusters

@PublicApi
class FutureSprintsIterator(
    rapidViewId: Long,
    boardSprints: List<Sprint>,
    gantt: Gantt
) : Iterator<List<Sprint>> {

    private val defaultStart = gantt.startDate


    private val startDay: DayOfWeek
    private val weeks: Int
    /**
     * Future sprints in board order, chunked by active count, or singly when none are active; 2
     * active and 5 future give sizes 2, 2, 1.
     */
    private val sprintChunks: List<List<Sprint>>

    private var lastSprintEndDate: LocalDate
    private var index = 0

    /**
     * Zero or negative weeks make hasNext false, so no group is dated.
     */
    private val validConfiguration: Boolean
        get() = weeks > 0

    init {
        val boardSprintSettings = gantt.sprintsAndVersionsSettings.getBoardSprintSettings(rapidViewId)
        startDay = boardSprintSettings.startDay
        weeks = boardSprintSettings.weeks

        val activeSprintsCount = boardSprints.count { it.state == Sprint.State.ACTIVE }

        lastSprintEndDate =
            when (activeSprintsCount) {
                // Takes the last closed sprint in list order, not by date; the Gantt start date is
                // the fallback.
                0 ->
                    boardSprints.lastOrNull { it.state == Sprint.State.CLOSED }?.endDate?.plusDays(1) ?: defaultStart
                else ->
                    boardSprints.filter { it.state == Sprint.State.ACTIVE }
                        .sortedBy { it.adjustedEndDate }.lastOrNull()?.adjustedEndDate?.plusDays(1)
                            ?: defaultStart
            }

        sprintChunks = boardSprints.filter { it.state == Sprint.State.FUTURE }.chunked(activeSprintsCount.coerceAtLeast(1))
    }

    override fun hasNext(): Boolean {
        return validConfiguration && index < sprintChunks.size
    }

    override fun next(): List<Sprint> {
        if (!hasNext()) {
            throw NoSuchElementException()
        }

        val sprints = sprintChunks[index]
        index++

        val startDate = getSprintStartDate(lastSprintEndDate.minusDays(1), startDay)
        // Start plus whole weeks lands on startDay again, so the next group starts on this end
        // date.
        lastSprintEndDate = startDate.plusWeeks(weeks.toLong())

        val zone = ZoneId.systemDefault()
        return sprints.map { Sprint(it.rapidViewId, it.sprintId, it.name, startDate.atStartOfDay(zone), lastSprintEndDate.atStartOfDay(zone), null, it.state, it.sequence, it.goal) }
    }

    private fun getSprintStartDate(lastSprintEndDate: LocalDate, startDay: DayOfWeek): LocalDate {
        val nextDayOfWeek: TemporalAdjuster = TemporalAdjusters.next(startDay)
        return lastSprintEndDate.with(nextDayOfWeek)
    }

}
