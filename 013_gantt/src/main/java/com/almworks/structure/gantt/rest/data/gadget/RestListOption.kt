/*
 * Carries one gadget list option: its id, optional name and type, serialized directly from its
 * fields.
 */
package com.almworks.structure.gantt.rest.data.gadget

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestListOption(val id: Long, val name: String?, val type: String)
