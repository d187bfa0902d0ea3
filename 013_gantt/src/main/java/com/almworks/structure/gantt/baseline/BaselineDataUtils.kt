/*
 * Records and re-applies baseline snapshots of Gantt bars. baselineFromUpdate groups a full
 * update's bars by a serialized item key. It keeps one BaselineBar per key, or an ordered list
 * when several rows share a key and one of them is a group bar. merge groups a later update the
 * same way and maps each row id to a stored baseline. Both rely on groupByGanttId producing the
 * same key for the same item.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.rest.data.RestBarType
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate
import com.almworks.structure.gantt.storage.ForestIndex
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import java.util.function.Supplier

/**
 * Takes the unique entry first; a non-group bar may fall back to the first non-group duplicate,
 * while a group bar never takes one.
 */
private fun SnapshotBaselineData.selectSingleBar(key: String, ganttBar: GanttBar): BaselineBar? =
    bars[key] ?: if (ganttBar.barType != BarType.GROUP) duplicateBars[key]?.firstOrNull { it.type != RestBarType.GROUP } else null

fun SnapshotBaselineData.merge(
    fullUpdate: VersionedGanttChartUpdate.FullUpdate,
    itemIdResolver: GanttItemIdResolver,
    forestIndexSupplier: Supplier<ForestIndex>
): Map<Long, BaselineBar> {
    val ganttBars: Map<String, MutableList<GanttBar>> = groupByGanttId(fullUpdate, itemIdResolver)
    val mergeBaselines = mutableMapOf<Long, BaselineBar>()

    ganttBars.forEach { (key, ganttBars) ->
        when {
            // Matches the condition baselineFromUpdate uses to put a key into duplicateBars.
            ganttBars.size > 1 && ganttBars.any { it.barType == BarType.GROUP } -> {
                bars[key]?.let {
                    if (it.type == RestBarType.GROUP) {
                        // A group baseline is mapped only when exactly one current group bar
                        // exists; with two or more, this key maps nothing.
                        if (ganttBars.count { ganttBar -> ganttBar.barType == BarType.GROUP } == 1) {
                            mergeBaselines[ganttBars.first { bar -> bar.barType == BarType.GROUP }.rowId] = it
                        }
                    } else {
                        ganttBars.filter { ganttBar -> ganttBar.barType != BarType.GROUP }.forEach { bar ->
                            mergeBaselines[bar.rowId] = it
                        }
                    }
                } ?: duplicateBars[key]?.let { duplicates ->
                    when {
                        // Equal counts allow pairing by position, since both lists follow forest
                        // order: rows at indices 4, 9 and 12 get duplicates[0], [1] and [2].
                        duplicates.size == ganttBars.size -> {
                            if (ganttBars.size > 1) {
                                ganttBars.sortBy { forestIndexSupplier.get().getIndex(it.rowId) }
                            }
                            ganttBars.forEachIndexed { i, ganttBar ->
                                mergeBaselines[ganttBar.rowId] = duplicates[i]
                            }
                        }
                        else -> {
                            // When counts differ, every non-group row gets the first non-group
                            // baseline, and group rows get none.
                            duplicates.find { it.type != RestBarType.GROUP }?.let { baseline -> ganttBars.filter { it.barType != BarType.GROUP }.forEach { mergeBaselines[it.rowId] = baseline } }
                        }
                    }
                }
            }
            else -> {
                // The key has one bar, or several with no group bar; every row shares the baseline
                // chosen for the first.
                val ganttBar = ganttBars.first()
                selectSingleBar(key, ganttBar)?.let { baseline ->
                    ganttBars.forEach {
                        mergeBaselines[it.rowId] = baseline
                    }
                }
            }
        }
    }


    return mergeBaselines
}

fun baselineFromUpdate(
    fullUpdate: VersionedGanttChartUpdate.FullUpdate,
    itemIdResolver: GanttItemIdResolver,
    forestIndexSupplier: Supplier<ForestIndex>
): BaselineData {
    val ganttBars: MutableMap<String, MutableList<GanttBar>> = groupByGanttId(fullUpdate, itemIdResolver)
    val bars = mutableMapOf<String, BaselineBar>()
    val duplicateBars = mutableMapOf<String, List<BaselineBar>>()
    ganttBars.forEach { (key, ganttBars) ->
        when {
            ganttBars.size > 1 && ganttBars.any { it.barType == BarType.GROUP } -> {
                if (ganttBars.size > 1) {
                    // Forest-index order here is what merge's positional pairing depends on.
                    ganttBars.sortBy { forestIndexSupplier.get().getIndex(it.rowId) }
                }
                duplicateBars[key] = ganttBars.map { BaselineBar.of(it) }
            }
            else -> {
                // Several non-group rows collapse into a single entry taken from the first bar.
                bars[key] = BaselineBar.of(ganttBars.first())
            }
        }
    }

    val range = fullUpdate.range
    return SnapshotBaselineData(bars, duplicateBars, range)
}



private fun groupByGanttId(
    fullUpdate: VersionedGanttChartUpdate.FullUpdate,
    itemIdResolver: GanttItemIdResolver
) = mutableMapOf<String, MutableList<GanttBar>>().also { barsById ->
    fullUpdate.bars.values.mapNotNull { it.barOrNull }.forEach {
        val key = uniqueBarKey(it.rowId, itemIdResolver)
        // Appends to the key's list, creating it on first use.
        barsById.compute(key) { _, v -> (v ?: mutableListOf()).apply { add(it) } }
    }
}

/**
 * Keys by resolved item, not row id, so several rows of one item share a key.
 */
private fun uniqueBarKey(rowId: Long, itemIdResolver: GanttItemIdResolver): String = itemIdResolver.toGanttItem(rowId).serialize()
