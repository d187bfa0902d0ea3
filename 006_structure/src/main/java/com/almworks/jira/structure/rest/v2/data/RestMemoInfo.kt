/*
 * A JAXB bean that carries a memo's value map, field descriptions, type and editable flag; every
 * property is nullable.
 */
package com.almworks.jira.structure.rest.v2.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestMemoInfo {
    @XmlElement
    var values: Map<String, Any?>? = null

    @XmlElement
    var fields: List<RestStructureField>? = null

    @XmlElement
    var type: String? = null

    @XmlElement
    var editable: Boolean? = null
}
