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
     * Applies the given change.
     */
    suspend fun update(change: GanttChange): Result<GanttChange>
}
