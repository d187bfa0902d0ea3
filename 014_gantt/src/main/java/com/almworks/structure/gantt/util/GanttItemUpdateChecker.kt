/*
 * Decides whether a set of affected items touches a Gantt chart, and sorts forest changes into row
 * sets. affectGantt tries cheap checks first: an empty set, the Gantt's own item, or the main
 * Gantt's item for a sandbox. Otherwise it builds the Gantt's forest and gathers the rows whose
 * items are affected, then lets a predicate decide. collectRows adds one change at a time into
 * sets owned by the caller, so repeated calls accumulate.
 */
package com.almworks.structure.gantt.util

import com.almworks.integers.LongArray
import com.almworks.integers.WritableLongSet
import com.almworks.jira.structure.api.forest.ForestChange
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.forest.GanttForestProvider
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt

class GanttItemUpdateChecker(private val forestProvider: GanttForestProvider,
                             private val idFactory: GanttIdFactory) {

    /**
     * By default a Gantt is affected if at least one of its rows holds an affected item.
     */
    fun affectGantt(affectedItems: Set<ItemIdentity>, gantt: IGantt): Boolean =
            affectGantt(affectedItems, gantt) { rows, _ -> !rows.isEmpty() }

    fun affectGantt(affectedItems: Set<ItemIdentity>, gantt: IGantt, predicate: (LongArray, IGantt) -> Boolean): Boolean {
        if (affectedItems.isEmpty()) {
            return false
        }
        if (affectedItems.contains(idFactory.gantt(gantt.id))) {
            return true
        }
        if (gantt.type == GanttType.SANDBOX && affectedItems.contains(idFactory.gantt(gantt.mainGanttId))) {
            return true
        }
        val ganttForest = forestProvider.getGanttForest(gantt)
        val affectedRowIds = LongArray()

        ganttForest.rowIds.forEach {
            val rowId = it.value()
            val itemId = ganttForest.getItemId(rowId)
            if (affectedItems.contains(itemId)) {
                affectedRowIds.add(rowId)
            }
        }

        return predicate(affectedRowIds, gantt)
    }

    fun collectRows(
            change: ForestChange,
            changedRowIds: WritableLongSet,
            addedRowIds: WritableLongSet,
            movedRowIds: WritableLongSet,
            removedRowIds: WritableLongSet,
            changedItems: WritableLongSet
    ) {
        when (change) {
            is ForestChange.Reorder -> {
                // ignored
            }
            is ForestChange.Add -> {
                val addedForest = change.addedForest
                // Rows of the added forest, as built by the forest provider, go into both the
                // added rows and changedItems.
                forestProvider.createGanttForest(addedForest).rowIds.apply {
                    addedRowIds.addAll(this)
                    changedItems.addAll(this)
                }
            }
            is ForestChange.Move -> {
                val movedRows = change.movedRows

                movedRowIds.addAll(movedRows)

                // the new parent row is considered changed as well
                if (change.under != 0L) {
                    changedRowIds.add(change.under)
                    changedItems.add(change.under)
                }
            }
            is ForestChange.Remove -> {
                val removedRows = change.removedRows
                removedRowIds.addAll(removedRows)
            }
        }
    }
}
