/*
 * Provides the create step for a GanttCache of assemblies named "assembly", building one
 * GanttAssembly per Gantt. create works in order: it takes the Gantt forest and its row ids,
 * builds an id resolver over the forest and reads the Gantt's config slices. It then gets an
 * attribute provider from the Gantt manager, builds a bar type resolver on it, and finds the rows
 * hidden from the structure owner. These parts and a row mapper are combined into a
 * ForestGanttAssembly. A StructureException at any step is logged and rethrown unchecked.
 */
package com.almworks.structure.gantt.config.cache

import com.almworks.integers.LongSizedIterable
import com.almworks.jira.structure.api.cache.access.ForestAccessCache
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.BarTypeResolverFactory
import com.almworks.structure.gantt.assembly.ForestGanttAssembly
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.SlicesProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.identity.getIdResolver
import com.almworks.structure.gantt.log.logger

class AssemblyCache(
    private val slicesProvider: SlicesProvider<GanttConfigDto>,
    private val structureManager: StructureManager,
    private val forestAccessCache: ForestAccessCache,
    private val itemTypeRegistry: ItemTypeRegistry,
    idFactory: GanttIdFactory,
    forestProvider: GanttForestProviderImpl,
    rowManager: RowManager,
    itemTracker: ItemTracker,
    ganttManager: GanttManager,
    syncToolsFactory: SyncToolsFactory
) : GanttCache<GanttAssembly>(forestProvider, rowManager, itemTracker, ganttManager, idFactory, syncToolsFactory, "assembly"),
    GanttAssemblyProvider {

    /**
     * One factory is shared by every create call on this cache.
     */
    private val barTypeResolverFactory = BarTypeResolverFactory()

    @Throws(GanttException::class)
    fun get(id: StructureGanttId): GanttAssembly {
        return get(id.mainGanttId)
    }

    override fun create(gantt: IGantt): GanttAssembly {
        return try {
            val ganttForest = forestProvider.getGanttForest(gantt)
            val rows = ganttForest.rowIds
            val addressMap = ganttForest.getIdResolver(itemTypeRegistry)
            // Config slices for this Gantt, also handed to the attribute provider and to the
            // assembly.
            val config = slicesProvider[gantt.id]
            val attributeProvider = ganttManager.getAttributeProvider(gantt, addressMap, config)
            val barTypeResolver = barTypeResolverFactory.create(attributeProvider, ganttForest)
            // The structure is fetched only to learn its owner, with PermissionLevel.NONE as the
            // required level.
            val structure = structureManager.getStructure(gantt.structureId, PermissionLevel.NONE)
            // Hidden rows are computed for the structure owner rather than the caller, so the
            // assembly does not depend on who triggers the build; getInvisibleRows takes a
            // LongSizedIterable, hence the cast.
            val invisibleRows = forestAccessCache.getInvisibleRows(rows as LongSizedIterable, structure.owner)
            // The mapper is built on the same forest the row ids came from.
            val rowMapper = rowManager.createMapper(ganttForest.forest)
            ForestGanttAssembly(ganttForest, rowMapper, barTypeResolver, invisibleRows, addressMap, config)
        } catch (e: StructureException) {
            LOG.error("Failed to create assembly for Gantt: ${gantt.id}, $e")
            throw StructureRuntimeException(e)
        }
    }

    companion object {
        private val LOG by logger()
    }
}
