package com.almworks.structure.gantt.gantt

import java.time.DayOfWeek

/**
 * Sprint layout of particular boards, which differs from the gantt's general one.
 */
data class AdditionalSprintSettings(val boardIds: Collection<Long>, val startDay: DayOfWeek, val weeks: Int)
