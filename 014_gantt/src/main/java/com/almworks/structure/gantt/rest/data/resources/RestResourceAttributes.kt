/*
 * Describes a resource: a required name plus optional timezone, defaultTimezone, calendar id,
 * availability, icon and sandboxFlags values.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestResourceAttributes {
  val name: String
  val timezone: String?
  val defaultTimezone: String?
  val calendarId: Long?
  val availability: RestResourceAvailability?
  val icon: String?
  val sandboxFlags: Long?
}
