/*
 * Outcome of a batch marker update: the ids created, plus the failures for each operation. EMPTY
 * is a shared instance whose four lists are all empty.
 */
package com.almworks.structure.gantt.timeline

import com.atlassian.annotations.PublicApi

@PublicApi
data class CustomMarkersUpdateResult(
    val created: List<Long>,
    val failedToCreate: List<CustomMarker>,
    val failedToUpdate: List<Long>,
    val failedToRemove: List<Long>,
)  {
    companion object {
        val EMPTY = CustomMarkersUpdateResult(emptyList(), emptyList(), emptyList(), emptyList())
    }
}
