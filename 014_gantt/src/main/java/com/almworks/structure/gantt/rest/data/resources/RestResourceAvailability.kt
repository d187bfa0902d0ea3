/*
 * Pairs an optional default capacity with optional entries; parseAvailability requires the
 * capacity to be at least 1.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestResourceAvailability {
  val defaultCapacity: Int?
  val entries: List<RestAvailabilityEntry>?
}
