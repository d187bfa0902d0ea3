/*
 * Request body for running leveling: start day, resources and string options, each empty unless
 * supplied in the request.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestRunLevelingRequest : RestLevelingRequest {

    @field:XmlElement
    override var startDay: String = ""
    @field:XmlElement
    override var resources: List<RestResource> = listOf()
    @field:XmlElement
    var options: Map<String, String> = mapOf()
}
