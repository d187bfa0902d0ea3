/*
 * JAXB-bound body with a sandbox's new name and description, each defaulting to an empty string
 * when not supplied.
 */
package com.almworks.structure.gantt.rest.data.sandbox

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestSandboxUpdateRequest {
    @XmlElement
    var name: String = ""

    @XmlElement
    var description: String = ""
}
