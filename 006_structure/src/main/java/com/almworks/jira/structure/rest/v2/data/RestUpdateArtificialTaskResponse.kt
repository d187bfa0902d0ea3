/*
 * Carries error messages by key, and errors must be passed in because it has no default.
 */
package com.almworks.jira.structure.rest.v2.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
data class RestUpdateArtificialTaskResponse(
        @get:XmlElement
        val errors: Map<String, String>
) {
}
