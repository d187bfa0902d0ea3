/*
 * Builds the history action serializer for one gantt. It loads the gantt's forest, derives an id
 * resolver from that forest and the item type registry, and wraps both in a row id resolver for
 * the sandbox object mapper, which ServerActionSerializer then uses.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.identity.getIdResolver
import com.almworks.structure.gantt.sandbox.DataActionSerializer
import com.almworks.structure.gantt.sandbox.history.ServerActionSerializer

internal class HistoryDataSerializerProviderImpl(
    private val rowManager: RowManager,
    private val forestService: ForestService,
    private val itemTypeRegistry: ItemTypeRegistry
) : HistoryDataSerializerProvider {
    override fun forGantt(gantt: Gantt): DataActionSerializer {
        // getGanttForest takes an IGantt, so a Gantt that does not implement IGantt fails here
        // with ClassCastException. A new forest provider is created on each call.
        val ganttForest = GanttForestProviderImpl(forestService, rowManager).getGanttForest((gantt as IGantt))
        val idResolver = ganttForest.getIdResolver(itemTypeRegistry)
        val mapper = sandboxHistoryObjectMapper(RowIdResolverImpl(ganttForest, idResolver))
        return ServerActionSerializer(mapper)
    }
}
