package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.links.BarDependencyProvider
import com.almworks.structure.gantt.links.InternalDependencyProvider
import com.almworks.structure.gantt.resources.ServerResourceValueSerializer
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.spi.RowManagerIdentityProvider
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

/**
 * Makes the stored attributes' provider of a gantt: a sandbox keeps its values apart (with clear flags), its
 * changes recorded as the items' changes.
 */
class ServerInternalAttributeProviderFactory(
    private val aoHelper: AOHelper,
    private val ganttFeatures: GanttFeatures,
    private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    private val resourceUtilityService: ResourceUtilityService,
    private val rowManager: RowManager,
    private val itemTracker: ItemTracker
) : InternalAttributeProviderFactory {
    /**
     * A sandbox gantt gets sandbox storage and the sandbox flag; every other gantt type gets the
     * main storage.
     */
    override fun forGantt(gantt: IGantt, dependencyProvider: BarDependencyProvider, idResolver: GanttItemIdResolver, config: Config<*>): AOBarAttributeProvider {
        // a provider that stores no dependencies (the sandbox merge's stub) has none to remove
        val dependencies = dependencyProvider as? InternalDependencyProvider
            ?: object : InternalDependencyProvider, BarDependencyProvider by dependencyProvider {
                // Removing dependencies does nothing here; every other call goes to the given
                // provider through delegation.
                override suspend fun removeDependencies(ganttItemId: GanttId) {}
            }
        // The same flag picks the storage and is passed on to the provider, so the two cannot
        // disagree.
        val sandbox = gantt.type == GanttType.SANDBOX
        val storage = if (sandbox) AOSandboxStorage(gantt.id, aoHelper, dependencies) else AOMainStorage(gantt.id, aoHelper, dependencies)
        // Each stored change is also recorded with the item tracker.
        return AOBarAttributeProvider(config, idResolver, issueFieldAttributeRegistry, ganttFeatures, RowManagerIdentityProvider(rowManager),
            storage, resourceUtilityService, ServerResourceValueSerializer, { itemTracker.recordChange(it) }, sandbox)
    }
}
