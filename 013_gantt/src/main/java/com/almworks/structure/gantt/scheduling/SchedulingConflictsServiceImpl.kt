package com.almworks.structure.gantt.scheduling

import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.property.StructurePropertyService
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.services.GanttUpdater
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.ConflictChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.SchedulingChange
import com.almworks.structure.gantt.services.change.SchedulingChangeType
import com.almworks.structure.gantt.util.JsonUtil
import com.fasterxml.jackson.core.type.TypeReference
import java.util.EnumSet

/**
 * The conflicts the users chose to ignore, by row, kept as a property of the gantt's structure (JSON, as 013's
 * older `SchedulingConflictsServiceMVP` kept them); a change to them is recorded as a change of the row's item, so
 * the chart is calculated again. A conflict is resolved by scheduling the row as the change says.
 */
class SchedulingConflictsServiceImpl(
    private val structureProperties: StructurePropertyService,
    private val itemTracker: ItemTracker,
    private val rowManager: RowManager,
) : SchedulingConflictsService {
    /**
     * Serialises the read-modify-write of the property within this instance only. Two service
     * instances would not exclude each other.
     */
    private val lock = Any()

    override suspend fun resolveWithChange(gantt: IGantt, change: ConflictChange, updater: GanttUpdater): Result<GanttChange> {
        val result = updater.update(SchedulingChange(change.rowId, change.zoneId, SchedulingChangeType.CONFLICT, true,
            change.newState, change.oldState))
        // Conflicts are un-ignored only when the change applied, so a failed change keeps the
        // user's choice to ignore them.
        if (result.isValid) unIgnoreConflicts(gantt, change.rowId, EnumSet.of(change.conflictType))
        return result
    }

    /**
     * The row is scheduled at the times that respect the link (the milestone's date, or the start or finish); without
     * them the change cannot be applied.
     */
    override suspend fun respectLink(gantt: IGantt, change: ConflictChange, ctx: RespectLinkContext): Result<GanttChange> {
        val state = change.newState
        // With all three absent there is nothing to schedule the row to, so this fails before the
        // chart is touched.
        if (state.start == null && state.finish == null && state.milestone == null) {
            return Result.fail("${change.action} can't be applied without expected time value.")
        }
        return resolveWithChange(gantt, change, ctx.updater)
    }

    override suspend fun getIgnoredConflicts(gantt: IGantt): Map<Long, Set<ConflictType>> = read(gantt.structureId)

    override suspend fun ignoreConflicts(gantt: IGantt, rowId: Long, types: EnumSet<ConflictType>): Result<Unit> {
        synchronized(lock) {
            // Read inside the lock, so two concurrent calls do not overwrite each other's rows.
            val ignored = read(gantt.structureId).toMutableMap()
            // Adds to what was ignored before: {X} plus {Y} gives {X, Y}.
            ignored[rowId] = (ignored[rowId] ?: emptySet()) + types
            write(gantt.structureId, ignored)
        }
        // Done outside the lock. Recording the item's change is what makes the chart be calculated
        // again with the new property.
        recordRowChange(rowId)
        return Result.success(Unit)
    }

    override suspend fun unIgnoreConflicts(gantt: IGantt, rowId: Long, types: EnumSet<ConflictType>): Result<Unit> {
        synchronized(lock) {
            val ignored = read(gantt.structureId).toMutableMap()
            // If nothing is ignored for the row, this returns without writing or recording a
            // change.
            val left = (ignored[rowId] ?: return Result.success(Unit)) - types
            // An empty set is never stored. The row's entry is removed instead.
            if (left.isEmpty()) ignored.remove(rowId) else ignored[rowId] = left
            write(gantt.structureId, ignored)
        }
        recordRowChange(rowId)
        return Result.success(Unit)
    }

    private fun read(structureId: Long): Map<Long, Set<ConflictType>> =
        JsonUtil.fromJson(structureProperties.getString(structureId, CONFLICTS_KEY, null), TYPE, JsonUtil.defaultMapper())
            ?: emptyMap()

    private fun write(structureId: Long, ignored: Map<Long, Set<ConflictType>>) {
        // With no ignored conflicts the property is cleared to null, not stored as "{}".
        structureProperties.setValue(structureId, CONFLICTS_KEY, if (ignored.isEmpty()) null else JsonUtil.toJson(ignored))
    }

    private fun recordRowChange(rowId: Long) {
        // Changes are tracked by item, so the row is first resolved to its item.
        itemTracker.recordChange(rowManager.getRow(rowId).itemId)
    }

    companion object {
        private const val CONFLICTS_KEY = "gantt-scheduling-conflicts"
        /**
         * JSON object keys are text. This type reference turns them back into Long row ids when
         * read.
         */
        private val TYPE = object : TypeReference<Map<Long, Set<ConflictType>>>() {}
    }
}
