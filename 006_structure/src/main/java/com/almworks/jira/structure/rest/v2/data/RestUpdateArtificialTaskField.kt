package com.almworks.jira.structure.rest.v2.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

/**
 * Represents a memo field to be updated
 */
@XmlRootElement
data class RestUpdateArtificialTaskField(
        @get:XmlElement
        val field: String = "",

        @get:XmlElement
        val value: Any? = null,

        @get:XmlElement
        val delete: Boolean? = false) {
}
