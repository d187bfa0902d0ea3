/*
 * Identifies a resource by structure id and an optional item id, with optional name, availability,
 * calendar id and timezone values.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestResourceAttributesSaveRequest {
  val structureId: Long
  val resourceItemId: String?
  val name: String?
  val availability: RestResourceAvailability?
  val calendarId: Long?
  val timezone: String?
}
