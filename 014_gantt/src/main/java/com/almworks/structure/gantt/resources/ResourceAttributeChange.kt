/*
 * Sealed set of single-attribute edits to a resource, each wrapping one nullable new value, so
 * several edits can travel together as one list.
 */
package com.almworks.structure.gantt.resources

import java.time.ZoneId

sealed class ResourceAttributeChange {
  data class Calendar(val calendarId: Long?): ResourceAttributeChange()

  data class Zone(val zoneId: ZoneId?): ResourceAttributeChange()

  data class Availability(val availability: ResourceAvailability?): ResourceAttributeChange()

  data class DefaultCapacity(val defaultCapacity: Int?): ResourceAttributeChange()
}
