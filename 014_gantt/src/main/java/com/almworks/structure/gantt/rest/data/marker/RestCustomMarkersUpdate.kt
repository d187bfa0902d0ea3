/*
 * Carries markers to create and to update, plus ids of markers to delete.
 */
package com.almworks.structure.gantt.rest.data.marker

import com.atlassian.annotations.PublicApi

/**
 * A custom marker update request.
 */
@PublicApi
interface RestCustomMarkersUpdate {
  val created: List<RestCustomMarker>
  val updated: List<RestCustomMarker>
  val deleted: List<Long>
}
