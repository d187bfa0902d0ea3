/*
 * Loads the dependencies stored for a gantt, keyed by item ids, and turns each one into bar
 * dependencies between rows. A dependency yields one bar dependency for each pair of a row showing
 * its source item and a row showing its target item. Lag time is worked out for each source row by
 * the shared lagTimeResolver. Every change, including each removal made by removeDependencies, is
 * applied by a visitor built around a new link updater from createLinkUpdater.
 */
package com.almworks.structure.gantt.links

import com.almworks.integers.LongIterator
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.forest.GanttForest
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.BarDependencyChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.GanttChangeVisitor
import com.almworks.structure.gantt.storage.RowItemIdMappingCallback
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi
import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.SetMultimap
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

@PublicApi
class InternalDependencyHelper(
        private val config: Config<*>,
        private val gantt: IGantt,
        private val ganttForest: GanttForest,
        private val itemIdResolver: GanttItemIdResolver,
        private val linkableHelper: LinkableHelper,
        private val storage: InternalDependencyStorage,
        private val i18n: I18n,
        private val createLinkUpdater: () -> LinkUpdater<LinkTypeIdentity.InternalLinkType>
) {

    private val lagTimeResolver = LagTimeResolver(config)

    suspend fun loadDependencies(
            rows: LongSet,
            allRows: LongSet
    ): Map<BarDependencyId, BarDependency> {
        // Map every item to all of its rows
        val allItemRows: SetMultimap<GanttId, Long> = LinkedHashMultimap.create()
        itemIdResolver.forAllItems(allRows, RowItemIdMappingCallback { rowId, itemId ->
            allItemRows.put(itemId, rowId)
        })

        // Only rows whose params do not turn off "useDependencies" add their item to the query.
        // The param counts as on when it is not set.
        val requiredItemIds = hashSetOf<GanttId>()
        for (it in rows) {
            val rowId = it.value()
            if (!config.getParams(rowId).getBoolean("useDependencies", true)) continue
            val id = itemIdResolver.toGanttItem(rowId)
            requiredItemIds.add(id)
        }
        val list = when {
            // Compares counts only: when the required items are as many as the distinct items of
            // allRows, all of the gantt's stored dependencies are fetched instead of filtering by
            // id. For example, 3 rows with 3 distinct items against allRows holding 3 items takes
            // this branch.
            requiredItemIds.size == allItemRows.keySet().size -> storage.getAll(gantt.id)
            requiredItemIds.size > 0 -> storage.get(gantt.id, requiredItemIds)
            else -> listOf()
        }

        val result = HashMap<BarDependencyId, BarDependency>();
        for (ao in list) {
            // The multimap returns an empty set for an item with no row in allRows, so such a
            // dependency adds nothing. A key produced again by a later dependency overwrites the
            // earlier entry.
            result.putAll(getGanttDependencies(ao, allItemRows[GanttId.parse(ao.sourceItemId)], allItemRows[GanttId.parse(ao.targetItemId)]))
        }
        return result
    }

    suspend fun removeDependencies(ganttItemId: GanttId) {
        // Each row pair of each stored dependency that involves this item is submitted as a change
        // with a null new value.
        for (dependency in getDependencies(setOf(ganttItemId))) {
            update(BarDependencyChange(dependency, null))
        }
    }

    private suspend fun getDependencies(ganttItemIds: Set<GanttId>): Sequence<BarDependency> {
        // Storage is read right away, but rows are looked up in the forest only as the sequence is
        // consumed.
        val dependencies = storage.get(gantt.id, ganttItemIds)
        return sequence {
            for (dependencyAO in dependencies) {
                fun getDependentRows(stringId: String): LongIterator =
                        ganttForest.findRows(itemIdResolver.fromGanttItem(stringId))

                val sourceRows = getDependentRows(dependencyAO.sourceItemId)
                val targetRows = getDependentRows(dependencyAO.targetItemId)

                val type = BarDependency.Type.valueOf(dependencyAO.type)
                // Lag time depends on the source row and the stored lag, so it is resolved once
                // for each source row and shared by all of its targets.
                sourceRows.seq().forEach { sourceRow ->
                    val lagTime = lagTimeResolver.resolveLagTime(sourceRow, dependencyAO.lagTime, type)
                    targetRows.seq().forEach { targetRow ->
                        yield(BarDependency(type, sourceRow, targetRow, lagTime.left, lagTime.right))
                    }
                }
            }
        }
    }

    private fun getGanttDependencies(ao: InternalDependency, sourceRows: Set<Long>?, targetRows: Set<Long>?)
            : Map<BarDependencyId, BarDependency> {
        if (sourceRows == null || targetRows == null) return emptyMap()
        val result = HashMap<BarDependencyId, BarDependency>()
        val type = BarDependency.Type.valueOf(ao.type)
        for (sourceRow in sourceRows) {
            val lagTime = lagTimeResolver.resolveLagTime(sourceRow, ao.lagTime, type)
            for (targetRow in targetRows) {
                // The key holds source row, target row and type, so two types between the same
                // rows stay separate entries.
                val key = BarDependencyId(sourceRow, targetRow, type)
                val mask = BarDependencyMask.of(ao.mask)
                result[key] = BarDependency(type, sourceRow, targetRow, setOf(), null, lagTime.left, lagTime.right, mask);
            }
        }
        return result;
    }

    suspend fun update(change: GanttChange): Result<GanttChange> {
        // A new updater is created on each call, so updates share no updater state.
        val updater = createLinkUpdater()
        val visitor = DependencyUpdateVisitor.forInternal(gantt, itemIdResolver, i18n, linkableHelper, updater)
        @Suppress("USELESS_CAST")
        return change.accept(visitor as GanttChangeVisitor<Result<GanttChange>>) as Result<GanttChange>
    }

}
