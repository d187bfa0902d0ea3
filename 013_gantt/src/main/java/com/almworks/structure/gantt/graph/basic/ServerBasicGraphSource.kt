/*
 * Keeps a basic graph for one gantt up to date by checking the structure's forest and the tracked
 * items against the versions recorded on the previous call. getBasicGraphUpdate looks up the gantt
 * and its forest source, then, under a lock, runs lockedUpdate and stores the resulting graph,
 * forest and item version for the next call. lockedUpdate returns the previous graph unchanged
 * when nothing relevant changed, builds from all rows when there is no previous graph, and
 * otherwise updates the previous graph.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.integers.LongList
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.VersionedForest
import com.almworks.jira.structure.api.forest.VersionedForestUpdate
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemIdentitySet
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.RowsInfo
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.forest.GanttAttributeUpdate
import com.almworks.structure.gantt.forest.GanttForestProvider
import com.almworks.structure.gantt.forest.toGanttForestUpdate
import com.almworks.structure.gantt.forest.toGanttItemUpdate
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.links.BarDependencyProvider
import com.almworks.structure.gantt.services.RowsInfoCollectorFactory
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ServerBasicGraphSource(
    private val ganttId: Long,
    private val ganttManager: GanttManager,
    private val itemTracker: ItemTracker,
    private val forestService: ForestService,
    private val ganttForestProvider: GanttForestProvider,
    rowsInfoCollectorFactory: RowsInfoCollectorFactory
) : BasicGraphSource {
    
    /**
     * These three fields are read and written only while holding lock. Until the first call they
     * are null or ZERO, so the first call asks for all changes since ZERO.
     */
    private var lastBasicGraph: BasicGraph? = null
    private var lastForest: VersionedForest? = null
    private var lastItemVersion: DataVersion = DataVersion.ZERO
    
    /**
     * The collector gets SprintIgnoreConfigHelper, so it is always told that agile is disabled.
     */
    private val rowsInfoCollector = rowsInfoCollectorFactory.create(SprintIgnoreConfigHelper)
    
    private val lock = ReentrantLock()

    @Suppress("UNCHECKED_CAST")
    override fun getBasicGraphUpdate(assembly: GanttAssembly, linkProvider: BarDependencyProvider): BasicGraphUpdate {
        val gantt = GanttUtils.getGantt(ganttId, ganttManager)
        val forestSource = GanttUtils.getUnsecuredForestSourceRuntime(gantt.structureId, forestService)
        
        // Reading the stored versions, computing the update and storing the results all happen
        // under one lock, so two callers never both compute from the same stored state.
        lock.withLock { 
            val result = lockedUpdate(gantt, forestSource, assembly, linkProvider)
            lastBasicGraph = result.graphUpdate.graph
            lastForest = result.forest
            lastItemVersion = result.itemsVersion
            return result.graphUpdate
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun lockedUpdate(gantt: IGantt, forestSource: ForestSource, assembly: GanttAssembly, linkProvider: BarDependencyProvider): VersionedBasicGraphUpdate {
        val prevGraph = lastBasicGraph
        val itemsUpdate = itemTracker.getUpdate(lastItemVersion)
        // A null lastForest requests the forest update from ZERO. The cast expects the source to
        // return a VersionedForestUpdate.
        val forestUpdate = forestSource.getUpdate(lastForest?.version ?: DataVersion.ZERO) as VersionedForestUpdate
        val latestForest = forestSource.getLatest()
        val itemsVersion = itemsUpdate.version
        
        // Nothing changed since the last call: keep the previous graph
        if (itemsUpdate.isEmpty && forestUpdate.isEmpty && prevGraph != null) {
            return VersionedBasicGraphUpdate(BasicGraphUpdate.empty(prevGraph), latestForest, itemsVersion)
        }
        
        // The conversion uses the previous forest as its base, which is null on the first call.
        val ganttForestUpdate = forestUpdate.toGanttForestUpdate(lastForest?.forest, ganttForestProvider)
        val ganttItemUpdate = itemsUpdate.toGanttItemUpdate()
        val forest = latestForest.forest
        val itemIdentities = collectItemIdentities(forest)
        
        // The attribute update is empty and there is no resource occupation, so only forest and
        // item changes decide the affected rows. A null result means no row needs rebuilding.
        var rowsInfo = rowsInfoCollector.collectRowsInfo(ganttForestUpdate, ganttItemUpdate, EMPTY_ATTRS_UPDATE, itemIdentities, EMPTY_RESOURCE_OCCUPATION, gantt)

        if (rowsInfo == null && prevGraph != null) {
            // The new forest and item version are still returned, so they get stored and the same
            // changes are not examined again on the next call.
            return VersionedBasicGraphUpdate(BasicGraphUpdate.empty(prevGraph), latestForest, itemsVersion)
        }
        
        // No previous graph to update: rebuild from all rows
        if (rowsInfo == null) {
            rowsInfo = RowsInfo.full(latestForest.forest.rows)
        }
        
        val graphBuilder = BasicGraphBuilder(assembly, linkProvider, rowsInfo)
        // The previous graph is updated only when rowsInfo is partial. A full rowsInfo, including
        // the fallback above, always rebuilds the graph.
        val graphUpdate = if (!rowsInfo.isFull && prevGraph != null) graphBuilder.update(prevGraph) else graphBuilder.build()
        
        return VersionedBasicGraphUpdate(graphUpdate, latestForest, itemsVersion)
    }
    
    /**
     * Maps each forest row to its item identity through a gantt forest built from the same forest.
     * Rows that share an item collapse into one entry of the set.
     */
    private fun collectItemIdentities(forest: Forest): Set<ItemIdentity> {
        val ganttForest = ganttForestProvider.createGanttForest(forest)
        val itemIdentities: MutableSet<ItemIdentity> = ItemIdentitySet()
        forest.rows.forEach {
            itemIdentities.add(ganttForest.getItemId(it.value()))
        }
        return itemIdentities
    }
    
    companion object {
        private val EMPTY_ATTRS_UPDATE = GanttAttributeUpdate.Incremental(LongSet.EMPTY)
        @Suppress("UNCHECKED_CAST")
        private val EMPTY_RESOURCE_OCCUPATION = emptyMap<ItemIdentity, LongList>()
    }
}
