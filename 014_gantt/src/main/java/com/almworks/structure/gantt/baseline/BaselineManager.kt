/*
 * Declares list, get, create, rename and remove operations for gantt baselines, plus a permission
 * check. Every method may throw GanttException.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.exception.GanttException

interface BaselineManager {
    @Throws(GanttException::class)
    fun list(ganttId: Long): List<Baseline>

    @Throws(GanttException::class)
    fun get(baselineId: Long): Baseline

    @Throws(GanttException::class)
    fun create(ganttId: Long, name: String, data: BaselineData): Long

    @Throws(GanttException::class)
    fun rename(baselineId: Long, name: String): Baseline

    @Throws(GanttException::class)
    fun remove(baselineId: Long): Baseline

    /**
     * Takes a subject rather than a baseline, so a gantt-level subject from
     * BaselinePermissionSubject.gantt can be checked too.
     */
    @Throws(GanttException::class)
    fun isAccessible(subject: BaselinePermissionSubject, permission: BaselinePermission): Boolean
}
