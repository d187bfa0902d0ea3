/*
 * Builds the item id resolver for a gantt: a forest provider over the manager's forest service and
 * row manager loads the gantt's forest, and the resolver is derived from that forest and the
 * manager's item id registry.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.identity.getIdResolver
import com.almworks.structure.gantt.storage.id.GanttItemIdResolverImpl

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderItemIdResolverClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> GanttItemIdResolverImpl {

    override fun invoke(): GanttItemIdResolverImpl {
        // A new forest provider is created per call rather than shared.
        val ganttForestProvider = GanttForestProviderImpl(manager.forestService, manager.rowManager)
        val ganttForest = ganttForestProvider.getGanttForest(serviceProvider.gantt)
        return ganttForest.getIdResolver(manager.itemIdRegistry)
    }
}
