package com.almworks.structure.gantt.user.anonymize

import com.almworks.structure.gantt.exception.GanttException

/**
 * Gantt does not allow removing users who have some relation to Gantt data ("account owner"). This interface specifies
 * methods that can be called to anonymize user.
 */
interface GanttAnonymizeUserHandler {
    /**
     * Throws GanttException if the user's Gantt data cannot be anonymized. Call
     * getAffectedUserAnonymizeEntries first to see what will change.
     */
    @Throws(GanttException::class)
    fun handleUserAnonymize(userKey: String)

    /**
     * Provides information about how user anonymization will affect data.
     */
    @Throws(GanttException::class)
    fun getAffectedUserAnonymizeEntries(userKey: String): List<GanttAnonymizeEntry>
}
