/*
 * Body for renaming a baseline, whose name stays empty if the field is missing.
 */
package com.almworks.structure.gantt.rest.data.baseline

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestBaselineRenameRequestDto : RestBaselineRenameRequest {
    @field:XmlElement
    override var name: String = ""
}
