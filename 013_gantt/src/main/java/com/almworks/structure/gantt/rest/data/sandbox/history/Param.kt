/*
 * Describes an extra value attached to a history change, either a resource or plain text. Each
 * variant fixes a constant type string, which is serialized with its value.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

sealed class Param {
    abstract val type: String

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    data class ResourceParam(val value: RestResource)
        : Param() {
        override val type = "resource"
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    data class TextParam(val value: String)
        : Param() {
        override val type = "text"
    }
}
