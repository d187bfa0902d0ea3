/*
 * Request body holding a structure ID and resource item ID strings, both defaulting to empty.
 */
package com.almworks.structure.gantt.rest.data.resources

import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
data class ResourceInfosRequestDto(
    var structureId: Long = 0,
    var resourceItemIds: List<String> = emptyList()
)
