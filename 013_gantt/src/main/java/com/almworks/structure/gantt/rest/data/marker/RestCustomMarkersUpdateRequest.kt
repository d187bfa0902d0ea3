/*
 * Carries one batch of marker changes: markers to update and markers to create, both as DTOs, plus
 * the ids of markers to delete; each list defaults to empty.
 */
package com.almworks.structure.gantt.rest.data.marker

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestCustomMarkersUpdateRequest {
    @field:XmlElement
    var updated: List<RestCustomMarkerDto> = emptyList()
    @field:XmlElement
    var created: List<RestCustomMarkerDto> = emptyList()
    @field:XmlElement
    var deleted: List<Long> = emptyList()
}
