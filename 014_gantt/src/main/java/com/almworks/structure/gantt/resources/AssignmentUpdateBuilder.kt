/*
 * Computes resource assignments per Gantt item, either from scratch over all rows or by patching a
 * previous result with the rows that changed. Both update and build reset the shared assignments
 * map and then call addAssignments. That method maps rows to Gantt ids, gathers every row that
 * carries those ids, filters them, queries the assignment provider, and then overwrites or drops
 * entries. Each result is returned as an immutable copy.
 */
package com.almworks.structure.gantt.resources

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.RowsInfo
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.config.GanttServiceProvider
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi
import com.google.common.collect.ImmutableMap

@PublicApi
class AssignmentUpdateBuilder(
    private val assembly: GanttAssembly,
    private val assignmentProvider: GanttAssignmentProvider,
    private val itemIdResolver: GanttItemIdResolver,
    private val rowFilter: RowFilter,
    private val rowsInfo: RowsInfo
) {
    /**
     * Working result; each update or build call replaces it, so between calls it holds only the
     * state of the last computation.
     */
    private var assignments = HashMap<GanttId, Map<ItemIdentity, Int>>()

    constructor(
        assembly: GanttAssembly,
        serviceProvider: GanttServiceProvider<*, *>,
        rowsInfo: RowsInfo
    ) : this(
        assembly,
        serviceProvider.assignmentProvider,
        serviceProvider.itemIdResolver,
        serviceProvider.rowFilter,
        rowsInfo
    )

    @PublicApi
    fun update(oldAssignments: Map<GanttId, Map<ItemIdentity, Int>>?): Map<GanttId, Map<ItemIdentity, Int>> {
        // With no previous result there is nothing to patch, so a full rebuild over all rows is
        // done instead.
        if (oldAssignments == null) {
            return build()
        }
        // Copies the map so the removals and overwrites below do not change the caller's map.
        this.assignments = HashMap(oldAssignments)
        // remove old assignments if corresponding gantt items are no longer in gantt
        rowsInfo.removedRowIds.seq().forEach { rowId ->
            val ganttId = itemIdResolver.toGanttItem(rowId)
            // A removed row drops its Gantt item's entry only when no row in the assembly still
            // shows that item; for example, an item shown in rows 5 and 9 keeps its entry when
            // only row 5 is removed.
            val existingRowIds = assembly.getRowIds(ganttId)
            if (existingRowIds.isEmpty()) {
                assignments.remove(ganttId)
            }
        }

        // The capacity counts only added and changed rows; changedItems is also added, and the set
        // grows if needed.
        LongOpenHashSet(rowsInfo.addedRowIds.size() + rowsInfo.changedRowIds.size()).apply {
            addAll(rowsInfo.addedRowIds)
            addAll(rowsInfo.changedRowIds)
            addAll(rowsInfo.changedItems)
            addAssignments(this)
        }

        return ImmutableMap.copyOf(assignments)
    }

    fun build(): Map<GanttId, Map<ItemIdentity, Int>> {
        this.assignments = HashMap()
        addAssignments(rowsInfo.allRowIds)
        return ImmutableMap.copyOf(assignments)
    }

    private fun addAssignments(rows: LongSet) {

        // Starts by assuming every Gantt item reached by these rows loses its assignment; items
        // the provider reports are taken out below, and whatever is left is deleted at the end.
        val toRemove = rows.seq().mapTo(HashSet()) { itemIdResolver.toGanttItem(it) }

        val allGanttIdRows = LongOpenHashSet(rows.size())
        // Expands to all rows of each Gantt item, so rows showing the same item elsewhere are also
        // passed to the filter and the provider.
        rows.seq().forEach { rowId ->
            val duplicateRowIds = assembly.getRowIds(itemIdResolver.toGanttItem(rowId))
            allGanttIdRows.addAll(duplicateRowIds)
        }

        // Only rows that pass rowFilter reach the provider, so an item whose rows are all filtered
        // out gets no assignment and its entry is removed.
        val filteredRows = rowFilter.filter(allGanttIdRows.toArray(), assembly)
        // distinct drops equal results, such as the same item reported from two rows; if two
        // different results name the same original item, the later one wins.
        assignmentProvider.getAssignments(filteredRows)
            .asSequence()
            .distinct()
            .forEach {
                // replacing the assignment of the original gantt item
                assignments[it.originalItem] = it.assignment

                // removing gantt id from table of items to remove
                toRemove.remove(it.originalItem)
            }

        // removing assignments for ids that received no assignment
        toRemove.forEach {
            assignments.remove(it)
        }
    }
}
