/*
 * Applies a GanttChange in a suspending call and returns the outcome as a Result.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.services.change.GanttChange

interface GanttUpdater {
    suspend fun update(change: GanttChange): Result<GanttChange>
}
