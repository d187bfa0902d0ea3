package com.almworks.structure.gantt.rest.data.marker

import com.atlassian.annotations.PublicApi

/**
 * A report on the status of a batch marker update.
 */
@PublicApi
interface RestCustomMarkersUpdateResponse {
  /**
   * IDs of created markers
   */
  val created: List<Long>

  /**
   * Markers whose creation failed
   */
  val failedToCreate: List<RestCustomMarker>

  /**
   * IDs of markers whose update failed
   */
  val failedToUpdate: List<Long>

  /**
   * IDs of markers whose removal failed
   */
  val failedToRemove: List<Long>
}
