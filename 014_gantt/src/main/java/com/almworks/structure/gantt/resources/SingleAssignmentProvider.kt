/*
 * Gives each row at most one resource, at 100 units, taken from the supplied lookup function. Rows
 * that the lookup maps to null get no assignment. getAssignments builds the per-row map first and
 * then returns its distinct values, so rows with equal assignments appear only once.
 */
package com.almworks.structure.gantt.resources

import com.almworks.integers.LongList
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi

@PublicApi
class SingleAssignmentProvider(private val idResolver: GanttItemIdResolver,
                               private val resourceProvider: (Long) -> ItemIdentity?
) : GanttAssignmentProvider {

    override fun getAssignments(rows: LongList): List<ResourceAssignment> {
        val assignmentMap: Map<Long, ResourceAssignment> = getAssignmentsMap(rows)
        return assignmentMap.values.distinct()
    }

    override fun getAssignmentsMap(rows: LongList): Map<Long, ResourceAssignment> {
        // LinkedHashMap keeps the rows in input order.
        val resources = LinkedHashMap<Long, ResourceAssignment>()
        for (row in rows) {
            val rowId = row.value()
            val resourceItem = resourceProvider(rowId) ?: continue
            resources[rowId] = ResourceAssignment(idResolver.toGanttItem(rowId), mapOf(resourceItem to 100))
        }
        return resources
    }
}
