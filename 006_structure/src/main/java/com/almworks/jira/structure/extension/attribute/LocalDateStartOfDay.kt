/*
 * Converts a date to the zoned moment that day begins, using java.time's start-of-day rules.
 */
package com.almworks.jira.structure.extension.attribute

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

internal object LocalDateStartOfDay : (LocalDate, ZoneId) -> ZonedDateTime {
  override fun invoke(date: LocalDate, zone: ZoneId) = date.atStartOfDay(zone)
}
