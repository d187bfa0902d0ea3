/*
 * Models one entry of a sandbox history as a root, change, merge or restore record. All four share
 * an id, a user, a relative date string and a timestamp. Each subclass fixes its numeric type from
 * RestHistoryItemType rather than taking it as an argument, so the enum ids and these classes must
 * stay in step. Only Change carries the list of individual changes, and only Restore carries
 * restoreDateId.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history

import com.almworks.structure.commons.rest.data.RestUser
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

sealed class RestHistoryItem {
    abstract val id: Int
    abstract val type: Int
    abstract val user: RestUser
    abstract val relativeDate: String
    abstract val timestamp: Long

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Root(override val id: Int,
               override val user: RestUser,
               override val relativeDate: String,
               override val timestamp: Long)
        : RestHistoryItem() {
        override val type = RestHistoryItemType.ROOT.id
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Change(override val id: Int,
                 override val user: RestUser,
                 override val relativeDate: String,
                 override val timestamp: Long,
                 val changes: List<RestHistoryChange>)
        : RestHistoryItem() {
        override val type = RestHistoryItemType.CHANGE.id
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Merge(override val id: Int,
                override val user: RestUser,
                override val relativeDate: String,
                override val timestamp: Long)
        : RestHistoryItem() {
        override val type = RestHistoryItemType.MERGE.id
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    class Restore(override val id: Int,
                  override val user: RestUser,
                  override val relativeDate: String,
                  override val timestamp: Long,
                  val restoreDateId: Long)
        : RestHistoryItem() {
        override val type = RestHistoryItemType.RESTORE.id
    }
}
