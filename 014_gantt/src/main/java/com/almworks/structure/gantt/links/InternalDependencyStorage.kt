package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.storage.id.GanttId
import com.atlassian.annotations.PublicApi

/**
 * Storage contract for dependencies between items of one Gantt chart; every operation is scoped by
 * ganttId, so the same source and target pair in another chart is a separate link.
 */
@PublicApi
interface InternalDependencyStorage {
    /**
     * @return all dependencies, involving the given [ganttItemIds]: outgoing dependencies (source in [ganttItemIds])
     * and incoming (target in [ganttItemIds]).
     */
    suspend fun get(ganttId: Long, ganttItemIds: Set<GanttId>): List<InternalDependency>

    /**
     * Returns all internal dependencies in a Gantt chart
     */
    suspend fun getAll(ganttId: Long): List<InternalDependency>
    suspend fun create(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type, lag: Long?, mask: Int?)
    /**
     * Removes links matching chart, source, target and type; lag and mask play no part in
     * matching.
     */
    suspend fun delete(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type)
    /**
     * Number of stored links matching the given chart, source, target and type.
     */
    suspend fun count(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type): Int

    /**
     * Updates a link with the provided lag value.
     * Returns `true` if a link with the provided configuration was found.
     */
    suspend fun setLag(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type, lag: Long?): Boolean

}
