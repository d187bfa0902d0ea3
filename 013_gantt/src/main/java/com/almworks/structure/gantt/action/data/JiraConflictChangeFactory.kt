/*
 * Creates the changes that mark a row's scheduling conflicts as ignored or not. With explicit
 * types, each change just wraps the row id and the type set.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.action.ServerUserActionContext
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService
import java.util.EnumSet

class JiraConflictChangeFactory(
    private val context: ServerUserActionContext,
    private val conflictsService: SchedulingConflictsService
) : ConflictChangeFactory {

    override suspend fun ignore(rowId: Long, types: EnumSet<ConflictType>) = ConflictChange.Ignore(rowId, types)

    override suspend fun unignore(rowId: Long, types: EnumSet<ConflictType>) = ConflictChange.UnIgnore(rowId, types)

    /**
     * Reads the ignored conflicts for the context's Gantt and unignores every type stored for this
     * row. A row with no entry gives null. The typed unignore is called through the context's
     * factory.
     */
    override suspend fun unignore(rowId: Long): ConflictChange.UnIgnore? =
        conflictsService.getIgnoredConflicts(context.gantt)[rowId]?.let { context.conflictChangeFactory.unignore(rowId, EnumSet.copyOf(it)) }

}
