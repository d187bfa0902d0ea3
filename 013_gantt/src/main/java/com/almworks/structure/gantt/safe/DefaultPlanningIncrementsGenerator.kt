/*
 * Builds a year's default planning increments: five back-to-back ten-week spans, named by index
 * and year, starting on the first workday on or after January 2. Each span's end is pulled back
 * off a weekend, and the next span starts on the first workday after that end, so each span starts
 * after the previous one ends. The start and end dates are turned into ids through CalendarUtils.
 */
package com.almworks.structure.gantt.safe

import com.almworks.structure.gantt.calendar.CalendarUtils
import java.time.DayOfWeek
import java.time.LocalDate

object DefaultPlanningIncrementsGenerator {

    private const val NUMBER_OF_INCREMENTS = 5
    private const val WEEKS_PER_INCREMENT = 10

    fun generatePlanningIncrements(year: Int): List<Increment> {
        var currentDate = LocalDate.of(year, 1, 2)
        currentDate = adjustToNextWorkday(currentDate)

        return (1..NUMBER_OF_INCREMENTS).map { incrementIndex ->
            val fromDate = currentDate
            var endDate = fromDate.plusWeeks(WEEKS_PER_INCREMENT.toLong()).minusDays(1)
            // Example for 2021: January 2 is a Saturday, so the first span starts Monday January
            // 4. Ten weeks later, minus one day, is Sunday March 14, which moves back to Friday
            // March 12. The next span then starts on Monday March 15.
            endDate = adjustToPreviousWorkday(endDate)

            val increment = Increment(
                "PI_${incrementIndex}_${year}",
                            CalendarUtils.toDateId(fromDate).toLong(),
                            CalendarUtils.toDateId(endDate).toLong()
            )

            // Set up for next increment
            currentDate = adjustToNextWorkday(endDate.plusDays(1))
            increment
        }
    }

    private fun adjustToNextWorkday(date: LocalDate): LocalDate = when (date.dayOfWeek) {
        DayOfWeek.SATURDAY -> date.plusDays(2)
        DayOfWeek.SUNDAY -> date.plusDays(1)
        else -> date
    }

    private fun adjustToPreviousWorkday(date: LocalDate): LocalDate = when (date.dayOfWeek) {
        DayOfWeek.SATURDAY -> date.minusDays(1)
        DayOfWeek.SUNDAY -> date.minusDays(2)
        else -> date
    }
}
