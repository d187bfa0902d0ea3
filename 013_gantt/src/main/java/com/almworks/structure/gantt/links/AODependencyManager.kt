/*
 * Declares storage for bar dependencies within one gantt, each keyed by source item, target item
 * and type: lookup by items or all, create, delete, count and lag update.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.storage.entity.BarDependencyAO
import com.almworks.structure.gantt.storage.id.GanttId

import java.util.stream.Stream

interface AODependencyManager {
    operator fun get(ganttId: Long, ganttItemIds: Set<GanttId>): Stream<BarDependencyAO>
    fun getAll(ganttId: Long): MutableList<BarDependencyAO>

    fun create(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type, lag: Long?,
            mask: Int?)

    fun delete(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type)

    fun count(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type): Int

    fun setLag(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type, lag: Long?): Boolean

}
