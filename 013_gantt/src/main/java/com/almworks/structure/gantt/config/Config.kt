/*
 * Resolves per-row configuration for a Gantt chart. Rows found in the index map get their slice's
 * params and index, and all other rows fall back to the base params and BASE_SLICE_INDEX.
 * Scheduling and estimation settings are built lazily by the injected factories and memoized per
 * SliceParams, so rows that share params share one settings object. Row lookups, grouping and the
 * row-based settings getters all go through getParams.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.LongObjMap
import com.almworks.integers.LongSizedIterable
import com.almworks.integers.WritableLongList
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.estimate.EstimationSettingsFactory

import java.util.HashMap
import java.util.WeakHashMap

class Config(val bean: GanttConfigBean,
             private val baseParams: SliceParams,
             private val index: LongObjMap<Pair<Int, SliceParams>>,
             val slices: List<Slice<SliceParams>>,
             private val schedulingSettingsFactory: SchedulingSettingsFactory,
             private val estimationSettingsFactory: EstimationSettingsFactory) {

    val base = BaseSliceParams(baseParams)
    val description = ConfigProperties.create(bean)

    /**
     * Weak keys let an entry be dropped once nothing else holds its SliceParams. Keys are matched
     * by equals and hashCode, so equal params from different slices share one entry.
     */
    private val schedulingSettingsCache: MutableMap<SliceParams, SchedulingSettings> = WeakHashMap()
    private val estimateSettingsCache: MutableMap<SliceParams, EstimationSettings> = WeakHashMap()

    fun getParams(rowId: Long): SliceParams = index[rowId]?.second ?: baseParams

    /**
     * Groups rows by their resolved params and keeps each group's row ids in iteration order. All
     * rows missing from the index land under the base params.
     */
    fun getParams(rowIds: LongSizedIterable): Map<SliceParams, LongList> {
        val result = HashMap<SliceParams, WritableLongList>()
        for (it in rowIds) {
            val rowId = it.value()
            val params = getParams(rowId)
            // Initial capacity guesses an even split of rows across slices, e.g. 100 rows over 4
            // slices gives 25; with no slices, the whole size is used for the single base group.
            result.computeIfAbsent(params) { LongArray(rowIds.size() / slices.size.coerceAtLeast(1)) }.add(rowId)
        }
        return result
    }

    /**
     * Keyed by params, so if two slices hold equal params, the later slice's result replaces the
     * earlier one.
     */
    fun <T> associateSliceParams(f: (SliceParams) -> T): Map<SliceParams, T> = slices.associate { it.value to f(it.value) }

    fun <T> mapSliceParams(f: (SliceParams, Int) -> T): List<T> = slices.map { f(it.value, it.index) }

    fun eachSliceParams(f: (SliceParams, Int) -> Unit) = slices.forEach { f(it.value, it.index) }

    fun getSchedulingSettings(rowId: Long): SchedulingSettings = getSchedulingSettings(getParams(rowId))

    @JvmOverloads
    fun getSchedulingSettings(slice: SliceParams = baseParams): SchedulingSettings =
            schedulingSettingsCache.computeIfAbsent(slice) { schedulingSettingsFactory.create(it) }

    fun getSliceIndex(rowId: Long): Int = index[rowId]?.first ?: BASE_SLICE_INDEX

    fun getEstimationSettings(rowId: Long): EstimationSettings = getEstimationSettings(getParams(rowId))

    @JvmOverloads
    fun getEstimationSettings(slice: SliceParams = baseParams): EstimationSettings =
        estimateSettingsCache.computeIfAbsent(slice) { estimationSettingsFactory.create(it) }

}
