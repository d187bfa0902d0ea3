/*
 * Batch of marker changes with each list defaulting to empty; isEmpty is true only when all three
 * lists are empty.
 */
package com.almworks.structure.gantt.timeline

import com.atlassian.annotations.PublicApi

@PublicApi
data class CustomMarkersUpdate(
    val created: List<CustomMarker> = emptyList(),
    val updated: List<CustomMarker> = emptyList(),
    val deleted: List<Long> = emptyList()
) {

    val isEmpty: Boolean
        get() = created.isEmpty() && updated.isEmpty() && deleted.isEmpty()
}
