/*
 * Sends the user's locale to the client as a single string, serialized through JAXB field access.
 */
package com.almworks.structure.gantt.rest.data

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestUserOptions(
        val locale: String
)
