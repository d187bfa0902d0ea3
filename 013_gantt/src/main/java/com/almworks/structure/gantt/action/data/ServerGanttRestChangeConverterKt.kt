/*
 * Helpers turning a nullable Long into a local date-time via CalendarUtils or a millisecond
 * Duration; null stays null.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.calendar.CalendarUtils
import java.time.Duration

internal fun toLocalDateTime(value: Long?) = value?.let { CalendarUtils.toLocalDateTime(it) }

internal fun toDuration(value: Long?) = value?.let { Duration.ofMillis(it) }
