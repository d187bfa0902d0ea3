/*
 * Mutable request bean holding a gantt id, node id and version, which default to zero or empty.
 */
package com.almworks.structure.gantt.rest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestStopLevelingRequest {
    @XmlElement
    var ganttId = 0L

    @XmlElement
    var nodeId: String = ""

    @XmlElement
    var version = 0L
}
