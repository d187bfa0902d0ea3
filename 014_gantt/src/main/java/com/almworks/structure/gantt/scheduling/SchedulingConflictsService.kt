package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.services.GanttUpdater
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.ConflictChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.atlassian.annotations.PublicSpi
import java.util.EnumSet

/**
 * A service that resolves and ignores scheduling conflicts of gantt rows.
 */
@PublicSpi
interface SchedulingConflictsService {

    /**
     * Resolves the conflict described by [change], using [updater] to apply the changes.
     */
    suspend fun resolveWithChange(
        gantt: IGantt,
        change: ConflictChange,
        updater: GanttUpdater,
    ): Result<GanttChange>

    /**
     * Moves [change]'s row so that it respects the link described by [ctx].
     */
    suspend fun respectLink(gantt: IGantt, change: ConflictChange, ctx: RespectLinkContext): Result<GanttChange>

    /**
     * Returns the ignored conflict types, keyed by row id.
     */
    suspend fun getIgnoredConflicts(gantt: IGantt): Map<Long, Set<ConflictType>>

    /**
     * Marks the conflicts of the given [types] as ignored for the row.
     */
    suspend fun ignoreConflicts(gantt: IGantt, rowId: Long, types: EnumSet<ConflictType>): Result<Unit>

    /**
     * Removes the ignored mark from the conflicts of the given [types] for the row.
     */
    suspend fun unIgnoreConflicts(gantt: IGantt, rowId: Long, types: EnumSet<ConflictType>): Result<Unit>
}
