package com.almworks.structure.gantt.user.anonymize

import com.almworks.structure.gantt.exception.GanttException

/**
 * Gantt does not allow changing user keys of Gantt data owners. This interface specifies
 * methods that can be called to change user key.
 */
interface GanttUserKeyChangedHandler {
    /**
     * Throws GanttException if the data cannot be moved to toUserKey. Reports affected items with
     * the same GanttAnonymizeEntry type used for anonymization.
     */
    @Throws(GanttException::class)
    fun handleUserKeyChange(fromUserKey: String, toUserKey: String)

    /**
     * Provides information about how user key change will affect data.
     */
    @Throws(GanttException::class)
    fun getAffectedUserKeyChangedEntries(userKey: String): List<GanttAnonymizeEntry>
}
