/*
 * JAXB-bound request body naming a new baseline and the gantt it belongs to.
 */
package com.almworks.structure.gantt.rest.data.baseline

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestBaselineCreateRequest {
    @field:XmlElement var ganttId: Long = 0
    @field:XmlElement var name: String = ""
}
