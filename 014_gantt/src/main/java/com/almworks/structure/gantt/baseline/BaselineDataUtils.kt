package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.storage.ForestIndex
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.structure.gantt.util.asLong
import com.google.common.collect.Maps
import java.util.function.Supplier

/**
 * It consumes [visibleBars] and data from the current class instance (which represents **saved** baseline data)
 * and returns [BaselineBar]s for the visible bars, keyed by row id. If saved baseline has duplicate bars,
 * and their count matches the visible ones, it allocates them one to one in forest order.
 *
 * There might be cases when one of the visible bars is a group bar, and others are not.
 * If the saved baseline bar is not a group, it goes to all non-group visible bars.
 * If it is a group, it goes to the group bar only when there is exactly one.
 * If the duplicate list size doesn't match, non-group visible bars get the first non-group baseline bar.
 */
fun SnapshotBaselineData.merge(
    visibleBars: Collection<GanttBar>,
    itemIdResolver: GanttItemIdResolver,
    forestIndexSupplier: Supplier<ForestIndex>
): Map<Long, BaselineBar> {
    // Bars are grouped by serialized gantt item, so several rows showing the same item share one
    // key and one list.
    val ganttBars = visibleBars.groupByGanttId(itemIdResolver)
    val mergedBars = HashMap<Long, BaselineBar>()

    // Each row id gets at most one baseline bar; a row whose key has no saved data is left out of
    // the result.
    ganttBars.forEach { (key, forestList) ->
        if (forestList.size > 1 && forestList.any { it.barType == BarType.GROUP }) {
            // A key saved as a single bar takes priority over any saved duplicate list.
            val baselineBar = this.bars[key]

            if (baselineBar != null) {
                // A saved non-group bar applies to every non-group row; the group rows stay
                // without a baseline.
                if (baselineBar.type != BarType.GROUP) {
                    forestList
                        .filter { it.barType != BarType.GROUP }
                        .forEach { mergedBars[it.rowId] = baselineBar }

                } else if (forestList.count { it.barType == BarType.GROUP } == 1) {
                    forestList
                        .filter { it.barType == BarType.GROUP }
                        .forEach { mergedBars[it.rowId] = baselineBar }
                }
            } else {
                // With neither a single nor a duplicate entry for the key, no row of this group
                // gets a baseline.
                duplicateBars[key]?.let { baselineList ->
                    // try to match group index
                    if (baselineList.size == forestList.size) {
                        if (forestList.size > 1) {
                            // Sorting by forest index matches the order used when the snapshot
                            // sorted its duplicates, so index i pairs with index i.
                            forestList.sortBy { forestIndexSupplier.get().getIndex(it.rowId) }
                        }
                        forestList.forEachIndexed { index, ganttBar ->
                            mergedBars[ganttBar.rowId] = baselineList[index]
                        }
                    } else {
                        // When the counts differ, positions cannot be matched, so the first saved
                        // non-group bar is shared by all non-group rows.
                        baselineList
                            .firstOrNull { it.type != BarType.GROUP }
                            ?.let { baselineTask ->
                                forestList
                                    .filter { it.barType != BarType.GROUP }
                                    .forEach { mergedBars[it.rowId] = baselineTask }
                            }
                    }
                }
            }
        } else {
            // Without a group among duplicates, all rows of the key share the bar chosen for the
            // first row.
            selectSingleBar(key, forestList.first())?.let { bar ->
                forestList.forEach { mergedBars[it.rowId] = bar }
            }
        }
    }

    return mergedBars
}

/**
 * Tries to select a baseline bar for the given bar.
 * Returns the saved single bar if there is one; otherwise, for a non-group bar,
 * the first non-group bar among the saved duplicates. For a group bar it returns null.
 */
private fun SnapshotBaselineData.selectSingleBar(key: String, ganttBar: GanttBar): BaselineBar? =
    bars[key] ?: if (ganttBar.barType != BarType.GROUP) duplicateBars[key]?.firstOrNull { it.type != BarType.GROUP } else null

/**
 * Builds a snapshot from the visible bars: a key goes into the duplicate list only when it has
 * several rows and one of them is a group.
 */
fun takeSnapshotBaseline(
    visibleBars: Collection<GanttBar>,
    range: TimestampRange,
    itemIdResolver: GanttItemIdResolver,
    forestIndexSupplier: Supplier<ForestIndex>
): SnapshotBaselineData {
    val ganttBars = visibleBars.groupByGanttId(itemIdResolver)

    val singleBars = HashMap<String, BaselineBar>()
    val duplicateBars = HashMap<String, List<BaselineBar>>()

    ganttBars.forEach { (uniqueKey, bars) ->
        if (bars.size > 1 && bars.any { it.barType == BarType.GROUP }) {
            if (bars.size > 1) {
                // The forest index is fetched only when sorting, and sorting sets the order that
                // merge later relies on.
                bars.sortBy { forestIndexSupplier.get().getIndex(it.rowId) }
            }
            duplicateBars[uniqueKey] = bars.map { BaselineBar.of(it) }
        } else {
            // Rows with the same key and no group bar are stored once, from the first row only.
            singleBars[uniqueKey] = BaselineBar.of(bars.first())
        }
    }

    return SnapshotBaselineData(singleBars, duplicateBars, SnapshotTimestampRange(range.start, range.finish))
}

private fun Collection<GanttBar>.groupByGanttId(itemIdResolver: GanttItemIdResolver): Map<String, MutableList<GanttBar>> {
    // Sized for the worst case of one row per key.
    val ganttBarsMap = Maps.newHashMapWithExpectedSize<String, MutableList<GanttBar>>(this.size)
    this.groupByTo(ganttBarsMap) { uniqueBarKey(it.rowId, itemIdResolver) }
    return ganttBarsMap
}

private fun uniqueBarKey(rowId: Long, itemIdResolver: GanttItemIdResolver): String =
    itemIdResolver.toGanttItem(rowId).serialize()

/**
 * @param indexIterator is an iterator over T which are a range-describing entities (could be bars or rows),
 * need @param startProvider and @param finishProvider to extract dates from these entities
 * @param singleStart allows having start milestones: if finish is null, but start is not, then it's going to update range with start date
 * @param singleFinish allows having finish milestones: if start is null, but finish is not, then it's going to update range with finish date
 */
inline fun <T> expandBaselineRange(
    rangeStart: Long,
    rangeFinish: Long,
    indexIterator: Iterator<T>,
    startProvider: (T) -> Any?,
    finishProvider: (T) -> Any?,
    singleStart: Boolean,
    singleFinish: Boolean
): SnapshotTimestampRange {
    var min = rangeStart
    var max = rangeFinish

    // The range only grows: min never rises above rangeStart, and max never falls below
    // rangeFinish.
    while (indexIterator.hasNext()) {
        val idx = indexIterator.next()

        val start = startProvider(idx).asLong()
        val finish = finishProvider(idx).asLong()

        if (start != null && finish != null) {
            min = Math.min(min, start)
            max = Math.max(max, finish)
        } else if (start != null && singleStart) {
            min = Math.min(min, start)
            max = Math.max(max, start)
        } else if (finish != null && singleFinish) {
            min = Math.min(min, finish)
            max = Math.max(max, finish)
        }
    }

    return SnapshotTimestampRange(min, max)
}
