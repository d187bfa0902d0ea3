/*
 * Carries the id of a deleted gantt to GanttDeleteHandler.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.gantt.StructureGanttId

data class GanttDeletedEvent(val gantt: StructureGanttId)
