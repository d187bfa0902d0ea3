/*
 * Manages custom markers scoped by gantt id: batch updates return a result, and single lookups may
 * return null.
 */
package com.almworks.structure.gantt.timeline

import com.atlassian.annotations.PublicApi

@PublicApi
interface CustomMarkerManager {

    fun update(ganttId: Long, update: CustomMarkersUpdate): CustomMarkersUpdateResult

    fun get(ganttId: Long, id: Long): CustomMarker?

    fun list(ganttId: Long): List<CustomMarker>

    fun removeAll(ganttId: Long)
}
