/*
 * Tracks the gantts met during a backup, split into main and sandbox id sets, next to the
 * structure ids being backed up and board information delegated to the supplied provider. Callers
 * pass each gantt to addGantt and read the id sets afterwards; the partial variant also gathers
 * config ids.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.google.common.collect.Sets

sealed class BackupContext(val structureIds: Set<Long>, boardInfoProvider: BoardInfoProvider)
    : BoardInfoProvider by boardInfoProvider {

    private val _mainGanttIds = mutableSetOf<Long>()
    private val _sandboxGanttIds = mutableSetOf<Long>()

    /**
     * Gantts of any other type are ignored, and repeated ids collapse because the ids are kept in
     * sets.
     */
    open fun addGantt(sid: StructureGanttId) {
        when (sid.type) {
            GanttType.MAIN -> _mainGanttIds += sid.ganttId
            GanttType.SANDBOX -> _sandboxGanttIds += sid.ganttId
            else -> {
            }
        }
    }

    val mainGanttIds: Set<Long> get() = _mainGanttIds
    val sandboxGanttIds: Set<Long> get() = _sandboxGanttIds

    /**
     * Guava's union is a live view, so gantts added later still show up.
     */
    val ganttIds: Set<Long> get() = Sets.union(_mainGanttIds, _sandboxGanttIds)

    class Partial(structureIds: Set<Long>, boardInfoProvider: BoardInfoProvider) : BackupContext(structureIds, boardInfoProvider) {
        private val _configIds = mutableSetOf<Long>()

        val configIds: Set<Long> get() = _configIds

        override fun addGantt(sid: StructureGanttId) {
            super.addGantt(sid)
            // A config id of zero is not recorded.
            if (sid.configId != 0L) _configIds += sid.configId
        }
    }

    class Full(structureIds: Set<Long>, boardInfoProvider: BoardInfoProvider) : BackupContext(structureIds, boardInfoProvider)
}
