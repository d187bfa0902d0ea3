/*
 * Models one change inside a history entry: a bar change labelled by an item, a resource change,
 * or a leveling run. Each variant passes a constant type string to the base constructor, and only
 * bar and resource changes may carry an optional parameter.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

sealed class RestHistoryChange(val type: String) {
    abstract val message: String

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Bar(val itemLabel: ItemLabel, override val message: String, val param: Param?)
        : RestHistoryChange("bar")

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Resource(val resource: RestResource, override val message: String, val param: Param?)
        : RestHistoryChange("resource")

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Leveling(override val message: String)
        : RestHistoryChange("leveling")
}
