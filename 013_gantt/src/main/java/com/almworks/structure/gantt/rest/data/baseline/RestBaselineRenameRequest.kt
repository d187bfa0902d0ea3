/*
 * JAXB-bound request body carrying only the new name for a baseline.
 */
package com.almworks.structure.gantt.rest.data.baseline

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestBaselineRenameRequest {
    @field:XmlElement var name: String = ""
}
