package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.calendar.index.AvailabilityIndex

const val MIN_AVAILABLE_UNITS = 0.01f

/**
 * Non-null only when start and finish share the same ceiling key; a null key for both also
 * matches, giving null.
 */
fun AvailabilityIndex.uniformIntervalFinish(start: Long, finish: Long): Long? =
    capacityTimeline.ceilingKey(start).takeIf { it == capacityTimeline.ceilingKey(finish) }
