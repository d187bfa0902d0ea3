/*
 * Labels a history item either by summary alone or, for an issue, by key plus summary; the sealed
 * hierarchy limits labels to these two shapes.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

sealed class ItemLabel(val summary: String) {
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Summary(summary: String)
        : ItemLabel(summary)

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Issue(val key: String, summary: String)
        : ItemLabel(summary)
}
