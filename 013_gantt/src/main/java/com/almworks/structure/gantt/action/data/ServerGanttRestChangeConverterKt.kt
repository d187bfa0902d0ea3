package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.calendar.CalendarUtils
import java.time.Duration

/**
 * A null epoch-millis value stays null instead of being converted.
 */
private fun Long?.toLocalDateTime() = this?.let { CalendarUtils.toLocalDateTime(it) }

/**
 * A null value stays null. For example, 3600000 gives one hour.
 */
private fun Long?.toDuration() = this?.let { Duration.ofMillis(it) }
