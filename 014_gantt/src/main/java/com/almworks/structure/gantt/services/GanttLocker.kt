/*
 * Runs a suspending block under a lock keyed by ganttId and passes locking failures to onError.
 */
package com.almworks.structure.gantt.services

import com.atlassian.annotations.PublicSpi

@PublicSpi
interface GanttLocker {

    fun <T> withLock(ganttId: Long, block: suspend () -> T, onError: (GanttLockingException) -> T): T
}
