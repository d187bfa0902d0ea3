/*
 * Callback that receives the id of a deleted Gantt.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.gantt.StructureGanttId

interface GanttDeletionHandler {
    fun handleGanttDeletion(deletedGanttId: StructureGanttId)
}
