/*
 * Resource reference sent by clients, bound from key and type elements, empty by default.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestResource {

    @field:XmlElement
    var key: String = ""
    @field:XmlElement
    var type: String = ""
}
