/*
 * Reports the outcome of a batch marker update: ids of the created markers, and what failed to be
 * created, updated or removed. `of` copies the id lists from the model result and turns each
 * failed-to-create marker back into a RestCustomMarkerDto, because such markers have no id yet.
 */
package com.almworks.structure.gantt.rest.data.marker

import com.almworks.structure.gantt.timeline.CustomMarkersUpdateResult
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import kotlin.jvm.JvmStatic

@XmlRootElement
class RestCustomMarkersUpdateResult {
    @field:XmlElement
    var created: List<Long> = emptyList()
    @field:XmlElement
    var failedToCreate: List<RestCustomMarkerDto> = emptyList()
    @field:XmlElement
    var failedToUpdate: List<Long> = emptyList()
    @field:XmlElement
    var failedToRemove: List<Long> = emptyList()

    companion object {
        @JvmStatic
        fun of(result: CustomMarkersUpdateResult) = RestCustomMarkersUpdateResult().apply {
            created = result.created
            failedToCreate = result.failedToCreate.map { RestCustomMarkerDto.of(it) }
            failedToUpdate = result.failedToUpdate
            failedToRemove = result.failedToRemove
        }
    }
}
