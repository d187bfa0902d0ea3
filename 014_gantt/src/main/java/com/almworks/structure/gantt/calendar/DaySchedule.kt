package com.almworks.structure.gantt.calendar

import com.almworks.structure.gantt.graph.Direction

/**
 * The working ranges of one day, in ascending order.
 */
open class DaySchedule<T>(val ranges: List<T>) {
    /** The ranges from the first of the day ([Direction.FORWARD]) or from the last. */
    fun iterator(direction: Direction): Iterator<T> =
        if (direction == Direction.FORWARD) ranges.iterator() else ranges.asReversed().iterator()

    /**
     * The same class is required so equality stays symmetric with CustomDaySchedule, which also
     * compares dates.
     */
    override fun equals(other: Any?): Boolean =
        other is DaySchedule<*> && other.javaClass == javaClass && other.ranges == ranges

    override fun hashCode(): Int = ranges.hashCode()

    companion object {
        @JvmStatic
        fun <T> single(range: T): DaySchedule<T> = DaySchedule(listOf(range))

        @JvmStatic
        fun <T> emptySchedule(): DaySchedule<T> = DaySchedule(emptyList())
    }
}
