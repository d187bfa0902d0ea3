/*
 * Pins a local date-time to a zone, letting java.time resolve daylight-saving gaps and overlaps.
 */
package com.almworks.jira.structure.extension.attribute

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

internal object LocalDateTimeAtZone : (LocalDateTime, ZoneId) -> ZonedDateTime {
  override fun invoke(dateTime: LocalDateTime, zone: ZoneId) = dateTime.atZone(zone)
}
