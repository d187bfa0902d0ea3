/*
 * Removes every resource leveling delay row whose C_GANTT_ID equals the deleted gantt's ganttId in
 * one delete call, and touches no other data.
 */
package com.almworks.structure.gantt.services.deletion

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOHelper.whereEq
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.storage.entity.ResourceLevelingDelaysAO

class ResourceLevelingDelaysDeletionHandler(private val aoHelper: AOHelper) : GanttDeletionHandler {

    override fun handleGanttDeletion(deletedGanttId: StructureGanttId) {
        aoHelper.delete(ResourceLevelingDelaysAO::class.java, whereEq("C_GANTT_ID", deletedGanttId.ganttId))
    }
}
