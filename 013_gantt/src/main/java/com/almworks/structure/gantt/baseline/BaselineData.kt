package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.BarType.GROUP
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.rest.data.RestBarType
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate.FullUpdate
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.structure.gantt.storage.index.ForestIndexSupplier
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

/**
 * Baseline snapshot keyed by serialized gantt item: a key with one representative bar goes in
 * bars, a key whose rows include a GROUP goes in duplicateBars, ordered by forest index.
 */
class BaselineData @JsonCreator constructor(
    @JsonProperty("bars") @get:JsonProperty("bars") val bars: Map<String, BaselineBar>,
    @JsonProperty("duplicateBars") @get:JsonProperty("duplicateBars") val duplicateBars: Map<String, List<BaselineBar>>,
    @JsonProperty("range") @get:JsonProperty("range") val range: TimestampRange
) {

    /**
     * Returns baseline bars keyed by current row id; rows that cannot be matched get no entry.
     */
    fun merge(
        fullUpdate: FullUpdate, itemIdResolver: GanttItemIdResolver,
        forestIndexSupplier: ForestIndexSupplier
    ): Map<Long, BaselineBar> {

        val ganttBars = groupByGanttId(fullUpdate, itemIdResolver)
        val mergedBars = mutableMapOf<Long, BaselineBar>()

        // for each row
        ganttBars.forEach { (key, forestBars) ->
            // in basic case, all rows with same Key have same Bar attached
            if (forestBars.size > 1 && forestBars.any { it.barType == GROUP }) {
                // multiple rows map to the same item key, but not all of them are plain tasks
                // in this case we try to match baseline rows to forest rows by forest index, but only
                // if all baseline bars are presented in this group and their count matches forestBars size
                val singleBar = bars[key]
                // A single bar here means the key had no GROUP row when the baseline was taken,
                // but now does.
                if (singleBar != null) {
                    if (singleBar.type != RestBarType.GROUP) {
                        // the whole key mapped to a single non-GROUP bar in the baseline,
                        // so all non-GROUP rows in the forest group point to this bar
                        forestBars.filter { it.barType != GROUP }
                            .forEach { mergedBars[it.rowId] = singleBar }
                    } else {
                        // the baseline has a single GROUP bar for this key;
                        // it is matched only when the forest has exactly one GROUP row
                        val groupRows = forestBars.filter { it.barType == GROUP }
                        // With two or more GROUP rows there is no way to tell which one the single
                        // bar belongs to, so none is matched.
                        if (groupRows.count() == 1) {
                            groupRows.forEach { mergedBars[it.rowId] = singleBar }
                        }
                    }
                } else {
                    val barsByIndex = duplicateBars[key]
                    // Positional matching is valid only when both sides have the same row count;
                    // the baseline list is already in forest index order.
                    if (barsByIndex != null && barsByIndex.size == forestBars.size) {
                        if (forestBars.size > 1) {
                            // sort the GanttBars list by index, but make sure it is mutable :)
                            forestBars.sortWith(Comparator { a, b ->
                                compareValues(
                                    forestIndexSupplier.get().getIndex(a.rowId),
                                    forestIndexSupplier.get().getIndex(b.rowId)
                                )
                            })
                        }
                        // in this case we can safely copy bars by index
                        forestBars.forEachIndexed { index, ganttBar ->
                            mergedBars[ganttBar.rowId] = barsByIndex[index]
                        }
                    } else {
                        // if sizes do not match, take first non-group bar for all non-group rows
                        val sampleTask = barsByIndex?.firstOrNull { it.type != RestBarType.GROUP }
                        // An empty or missing duplicate list, or one with only GROUP bars, leaves
                        // every row of this key unmatched.
                        if (sampleTask != null) {
                            forestBars.filter { it.barType != GROUP }
                                .forEach { mergedBars[it.rowId] = sampleTask }
                        }
                    }
                }
            } else {
                // Covers single rows and multi-row keys of plain tasks, which all share one bar.
                selectSingleBar(key, forestBars.first())?.let { singleBar ->
                    // in basic case, all rows with same Key have same Bar attached
                    forestBars.forEach { mergedBars[it.rowId] = singleBar }
                }
            }
        }

        return mergedBars
    }


    /**
     * Lookup for keys whose current rows contain no GROUP, or that have only one row.
     */
    private fun selectSingleBar(key: String, sampleGanttBar: GanttBar): BaselineBar? {
        val singleBar = bars[key]
        if (singleBar != null) return singleBar
        return if (sampleGanttBar.barType != GROUP) {
            // no single bar for a non-GROUP row:
            // take the first non-GROUP duplicate bar
            duplicateBars[key]?.firstOrNull { it.type != RestBarType.GROUP }
        } else {
            // a GROUP row cannot be matched among duplicate bars, so it gets no baseline
            null
        }
    }

    companion object {
        @JvmStatic
        fun of(
            fullUpdate: FullUpdate, itemIdResolver: GanttItemIdResolver,
            forestIndexSupplier: ForestIndexSupplier
        ): BaselineData {
            // Uses the same grouping as merge, so keys written here are found again by merge.
            val ganttBars = groupByGanttId(fullUpdate, itemIdResolver)

            // Force LinkedHashMap in order to
            // keep rows ordered as they come from fullUpdate.bars ([Map] actual instance)
            val bars = mutableMapOf<String, BaselineBar>()
            val duplicateBars = mutableMapOf<String, List<BaselineBar>>()

            ganttBars.forEach { (uniqueKey, forestBars) ->
                if (forestBars.size > 1 && forestBars.any { it.barType == GROUP }) {
                    // multiple rows map to the same item key, but not all of them are plain tasks
                    // in this case we try to match baseline rows to forest rows by forest index
                    // sort the GanttBars list by index, but make sure it is mutable :)
                    forestBars.sortWith(Comparator { a, b ->
                        compareValues(
                            forestIndexSupplier.get().getIndex(a.rowId),
                            forestIndexSupplier.get().getIndex(b.rowId)
                        )
                    })
                    // Stored in sorted order so merge can match rows by position.
                    duplicateBars[uniqueKey] = forestBars.map { BaselineBar.of(it) }
                } else {
                    // in basic case, all rows with same Key have same Bar attached
                    bars[uniqueKey] = BaselineBar.of(forestBars.first())
                }
            }

            // Reuses the update's range as the baseline range.
            return BaselineData(bars, duplicateBars, fullUpdate.range)
        }

        @JvmStatic
        private fun groupByGanttId(
            fullUpdate: FullUpdate,
            itemIdResolver: GanttItemIdResolver
        ): MutableMap<String, MutableList<GanttBar>> {
            val ganttBars = mutableMapOf<String, MutableList<GanttBar>>()
            // Rows whose versioned bar is null are skipped and never take part in a baseline.
            fullUpdate.bars.values.forEach { versionedBar ->
                val ganttBar = versionedBar.barOrNull
                if (ganttBar != null) {
                    val uniqueKey = uniqueBarKey(ganttBar.rowId, itemIdResolver)
                    // Appends in the order of fullUpdate.bars, so forestBars.first() is the first
                    // row met for that key.
                    ganttBars.compute(uniqueKey) { _, bars ->
                        bars?.let { bars.add(ganttBar);bars } ?: mutableListOf(ganttBar)
                    }
                }
            }
            return ganttBars
        }

        @JvmStatic
        private fun uniqueBarKey(rowId: Long, itemIdResolver: GanttItemIdResolver): String {
            // Rows resolving to the same gantt item share a key, which is how duplicate rows are
            // detected.
            return itemIdResolver.toGanttItem(rowId).serialize()
        }
    }
}
