/*
 * Request body naming a resource by gantt, structure and item id; structureId defaults to 0.
 */
package com.almworks.structure.gantt.rest.data.resources

import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
data class ResourceAttributesRequestDto(
    var ganttId: Long? = null,
    override var structureId: Long = 0,

    override var resourceItemId: String? = null
) : RestResourceAttributesRequest
