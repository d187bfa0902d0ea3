/*
 * Defines the request body for updating a baseline. Absent fields default to an empty name and
 * empty params.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestBaselineUpdateRequest {
    @XmlElement
    var name = ""

    @XmlElement
    var params: Map<String, Any> = emptyMap()

}
