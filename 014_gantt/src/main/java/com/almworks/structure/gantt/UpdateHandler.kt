package com.almworks.structure.gantt

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.atlassian.annotations.PublicSpi

/**
 * Extension point for handling Gantt changes.
 */
@PublicSpi
interface UpdateHandler {
    /**
     * Applies the given change; null when the change is not this handler's (a handler of another part of the
     * gantt, as the composite of handlers asks them in turn).
     */
    suspend fun update(change: GanttChange): Result<GanttChange>? = null
}
