/*
 * Supplies a GanttLocker for a given locker id string.
 */
package com.almworks.structure.gantt.services

import com.atlassian.annotations.PublicSpi

@PublicSpi
interface GanttLockerFactory {
    fun getLocker(lockerId: String): GanttLocker
}
