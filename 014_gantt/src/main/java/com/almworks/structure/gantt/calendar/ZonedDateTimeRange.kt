package com.almworks.structure.gantt.calendar

import java.time.ZonedDateTime

/** A working range between two moments. */
data class ZonedDateTimeRange(val start: ZonedDateTime, val finish: ZonedDateTime)
