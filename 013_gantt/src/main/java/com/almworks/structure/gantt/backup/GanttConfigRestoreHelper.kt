package com.almworks.structure.gantt.backup

/**
 * Rewrites config references of restored gantts to the newly created config IDs.
 */
interface GanttConfigRestoreHelper {

    /**
     * Fixes the gantt-config relations of restored GanttAO records, so that the restored gantts
     * point to the configs created during restore.
     */
    fun fixConfigIds(context: RestoreContext.Partial)
}
