/*
 * Contract for cleanup steps run when a structure gantt is deleted.
 */
package com.almworks.structure.gantt.services.deletion

import com.almworks.structure.gantt.gantt.StructureGanttId

interface GanttDeletionHandler {

    fun handleGanttDeletion(deletedGanttId: StructureGanttId)
}
