/*
 * Describes one availability period by its start and end date ids and a percents value.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestAvailabilityEntry {
  val fromDateId: Int
  val toDateId: Int
  /**
   * 0.00001 fraction of 100%
   */
  val percents: Int
}
