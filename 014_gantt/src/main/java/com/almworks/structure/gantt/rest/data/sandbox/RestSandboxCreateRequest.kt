/*
 * JAXB-bound request body for creating a sandbox; any field absent from the input keeps its zero
 * or empty default.
 */
package com.almworks.structure.gantt.rest.data.sandbox

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestSandboxCreateRequest {
    @XmlElement
    var ganttId: Long = 0L

    @XmlElement
    var name: String = ""

    @XmlElement
    var description: String = ""
}
