/*
 * Request body for stopping leveling, identified by version and node id; defaults are zero and
 * empty.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestStopLevelingRequest {

    @field:XmlElement
    var version: Long = 0
    @field:XmlElement
    var nodeId: String = ""
}
