/*
 * Builds GanttForest objects for a gantt by reading the latest forest of the gantt's structure
 * from an unsecured forest source. It then wraps that forest with row-manager item lookup that
 * skips access checks. The wrapped forest feeds both the item view and a ForestAdaptorImpl, and
 * row lookups are delegated to RowManager.findRows.
 */
package com.almworks.structure.gantt.forest

import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.row.ItemAccessMode
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.gantt.IGantt

class GanttForestProviderImpl(private val forestService: ForestService,
                              private val rm: RowManager) : GanttForestProvider {

    override fun getGanttForest(gantt: IGantt): GanttForest {
        return createGanttForest(getUnsecuredForestSource(gantt).latest.forest)
    }

    override fun createGanttForest(forest: Forest): GanttForest {
        val itemForest = ManagerBackedItemForest(forest, rm, ItemAccessMode.SKIP_ACCESS_CHECK)
        return GanttForest(itemForest, ForestAdaptorImpl(itemForest.forest), ServerGanttIdFactory) { rm.findRows(it) }
    }

    /**
     * Resolves the source from the gantt's structure id through GanttUtils.
     */
    fun getUnsecuredForestSource(gantt: IGantt): ForestSource =
            GanttUtils.getUnsecuredForestSource(gantt.structureId, forestService)
}
