/*
 * Carries a sandbox's id and optional name as an XML root element serialized from its fields.
 */
package com.almworks.structure.gantt.rest.data.sandbox

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestSandbox(
        val id: Long,
        val name: String?)
