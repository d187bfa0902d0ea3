package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import java.util.EnumSet

/**
 * Ignores the conflict of provided [type] for the given row.
 */
suspend fun SchedulingConflictsService.ignoreConflict(gantt: IGantt, rowId: Long, type: ConflictType): Result<GanttChange> =
    ignoreConflicts(gantt, rowId, EnumSet.of(type)).flatMap { Result.success() }

/**
 * Un-ignores all the conflicts for given row.
 */
suspend fun SchedulingConflictsService.unIgnoreConflicts(gantt: IGantt, rowId: Long): Result<GanttChange> =
    unIgnoreConflicts(gantt, rowId, EnumSet.allOf(ConflictType::class.java)).flatMap { Result.success() }
