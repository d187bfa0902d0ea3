package com.almworks.structure.gantt.links

import com.almworks.integers.LongSet
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.BarDependencyChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.storage.RowItemIdMappingCallback
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.SetMultimap
import kotlinx.coroutines.runBlocking

/**
 * The dependencies a gantt keeps in its own storage (not issue links), between the items of its rows.
 */
class AOBarDependencyProvider(
    private val config: Config<*>,
    private val gantt: IGantt,
    private val itemIdResolver: GanttItemIdResolver,
    private val storage: InternalDependencyStorage
) : InternalDependencyProvider {
    private val lagTimeResolver = LagTimeResolver(config)

    /**
     * The stored dependencies of the items in [firstNodeIds], drawn between every row of [secondNodeIds] that holds
     * their ends; rows whose params turn dependencies off bring none.
     */
    override fun getDependencies(firstNodeIds: LongSet, secondNodeIds: LongSet): Map<BarDependencyId, BarDependency> {
        // Linked multimap: one item may sit in several rows, kept in insertion order without
        // duplicates.
        val allItemRows: SetMultimap<GanttId, Long> = LinkedHashMultimap.create()
        itemIdResolver.forAllItems(secondNodeIds, RowItemIdMappingCallback { rowId, itemId -> allItemRows.put(itemId, rowId) })
        val requiredItemIds = hashSetOf<GanttId>()
        for (it in firstNodeIds) {
            val rowId = it.value()
            // Dependencies are on by default. Rows whose params turn them off add no item to look
            // up.
            if (!config.getParams(rowId).getBoolean("useDependencies", true)) continue
            requiredItemIds.add(itemIdResolver.toGanttItem(rowId))
        }
        // With no item to ask for, the storage is not queried at all.
        if (requiredItemIds.isEmpty()) return emptyMap()
        // runBlocking because this method does not suspend while the storage call does.
        val stored = runBlocking { storage.get(gantt.id, requiredItemIds) }
        val result = HashMap<BarDependencyId, BarDependency>()
        for (dependency in stored) {
            // An end with no row among secondNodeIds gives an empty set, so that dependency adds
            // nothing.
            val sourceRows = allItemRows[GanttId.parse(dependency.sourceItemId)]
            val targetRows = allItemRows[GanttId.parse(dependency.targetItemId)]
            val type = BarDependency.Type.valueOf(dependency.type)
            for (sourceRow in sourceRows) {
                // Lag is resolved per source row, since row params may differ. For example, an
                // item in 2 source rows linked to an item in 3 target rows yields 6 bar
                // dependencies.
                val lagTime = lagTimeResolver.resolveLagTime(sourceRow, dependency.lagTime, type)
                for (targetRow in targetRows) {
                    // A later stored dependency with the same rows and type replaces an earlier
                    // one.
                    result[BarDependencyId(sourceRow, targetRow, type)] = BarDependency(type, sourceRow, targetRow, setOf(), null,
                        lagTime.left, lagTime.right, BarDependencyMask.of(dependency.mask))
                }
            }
        }
        return result
    }

    /**
     * A dependency change is written to the storage: the old dependency removed, the new one stored with its lag
     * time unless the lag is the default; other changes are not this provider's.
     */
    override suspend fun update(change: GanttChange): Result<GanttChange>? {
        if (change !is BarDependencyChange) return null
        // Old first, then new. Either may be null, which makes the change a pure create or a pure
        // delete.
        change.oldValue?.let {
            storage.delete(gantt.id, itemIdResolver.toGanttItem(it.sourceRow), itemIdResolver.toGanttItem(it.targetRow), it.type)
        }
        change.newValue?.let {
            storage.create(gantt.id, itemIdResolver.toGanttItem(it.sourceRow), itemIdResolver.toGanttItem(it.targetRow), it.type,
                if (it.isDefaultLagTime) null else it.lagTime, it.mask.code)
        }
        return Result.success(change)
    }

    override suspend fun removeDependencies(ganttItemId: GanttId) {
        // Each dependency the storage returns for this item is deleted by its own ends and type.
        for (dependency in storage.get(gantt.id, setOf(ganttItemId))) {
            storage.delete(gantt.id, GanttId.parse(dependency.sourceItemId), GanttId.parse(dependency.targetItemId),
                BarDependency.Type.valueOf(dependency.type))
        }
    }
}
