/*
 * Request body for resetting leveling delays; fields default to empty when the request omits them.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestResetLevelingDelaysRequest : RestLevelingRequest {

    @field:XmlElement
    override var startDay: String = ""
    @field:XmlElement
    override var resources: List<RestResource> = listOf()
}
