/*
 * Defines the request body for creating a baseline. Absent fields fall back to an empty name, type
 * "gantt" and empty params.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestBaselineCreateRequest {
    @XmlElement
    var name: String = ""

    @XmlElement
    var type: String = "gantt"

    @XmlElement
    var params: Map<String, Any> = emptyMap();
}
