/*
 * Compares elements by their priority so that sorting by this comparator puts lower priorities
 * first.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.managers.BackupManager

/**
 * Orders backup managers by their priority.
 */
class GanttBackupProviderSpecialInlinedSortedByClosure<T> : Comparator<T> {
    /**
     * Both arguments must be BackupManager instances, or the cast throws ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as BackupManager).priority, (o2 as BackupManager).priority)
}
