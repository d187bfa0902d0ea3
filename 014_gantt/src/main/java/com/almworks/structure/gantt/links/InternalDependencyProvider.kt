/*
 * Supplies bar dependencies and can delete all dependencies of one gantt item.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.storage.id.GanttId

interface InternalDependencyProvider : BarDependencyProvider {
    suspend fun removeDependencies(ganttItemId: GanttId)
}
