package com.almworks.structure.gantt.config

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.LongObjMap
import com.almworks.integers.LongSizedIterable
import com.almworks.integers.WritableLongList
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.estimate.EstimationSettingsFactory
import com.atlassian.annotations.PublicApi
import java.util.WeakHashMap
import com.almworks.jira.structure.shared.util.seq

@PublicApi
class Config<ConfigBean : GanttConfigBean>(
    val bean: ConfigBean,
    private val baseParams: SliceParams,
    private val index: LongObjMap<Pair<Int, SliceParams>>,
    val slices: MutableList<Slice<SliceParams>>,
    private val schedulingSettingsFactory: SchedulingSettingsFactory,
    private val estimationSettingsFactory: EstimationSettingsFactory) {

    val base: BaseSliceParams = BaseSliceParams(baseParams)

    /**
     * Weak keys let cached settings be dropped once their SliceParams is no longer referenced.
     */
    private val schedulingSettingsCache = WeakHashMap<SliceParams, SchedulingSettings>()
    private val estimateSettingsCache = WeakHashMap<SliceParams, EstimationSettings>()

    /**
     * Rows not found in the index fall back to the base params.
     */
    fun getParams(rowId:Long):SliceParams = index.get(rowId)?.second ?: baseParams

    /**
     * Groups row ids by the params that apply to each, so every group can be handled with one
     * settings lookup.
     */
    fun getParams(rowIds:LongSizedIterable):Map<SliceParams, LongList> {
        val result = hashMapOf<SliceParams, WritableLongList>()
        for (entry in rowIds) {
            val rowId = entry.value()
            val params = getParams(rowId)
            result.computeIfAbsent(params) {
                // Initial capacity guesses an even split, e.g. 100 rows over 4 slices gives 25 per
                // group; with no slices, the whole size is used for the single base group.
                LongArray(rowIds.size() / slices.size.coerceAtLeast(1))
            }.add(rowId)
        }
        return result
    }

    fun <T> associateSliceParams(f: (SliceParams) -> T):Map<SliceParams, T> {
        return slices.associate { it.value to f(it.value) }
    }

    fun <T> mapSliceParams(f: (SliceParams, Int) -> T):List<T> {
        return slices.map { f(it.value, it.index) }
    }

    fun <T> seqSliceParams(f: (SliceParams, Int) -> T):Sequence<T> {
        return slices.asSequence().map { f(it.value, it.index) }
    }

    fun eachSliceParams(f: (SliceParams, Int) -> Unit) {
        slices.forEach { f(it.value, it.index) }
    }

    fun getSchedulingSettings(rowId: Long): SchedulingSettings = getSchedulingSettings(getParams(rowId))

    @JvmOverloads
    fun getSchedulingSettings(slice: SliceParams = baseParams): SchedulingSettings {
        // Settings are built once per SliceParams and reused until that key is collected.
        return schedulingSettingsCache.computeIfAbsent(slice) { schedulingSettingsFactory.create(it) }
    }

    fun getSliceIndex(rowId: Long):Int {
        // Returns -1 for rows outside every slice, that is, rows that use the base params.
        return index.get(rowId)?.first ?: -1
    }

    fun getEstimationSettings(rowId: Long): EstimationSettings = getEstimationSettings(getParams(rowId))

    @JvmOverloads
    fun getEstimationSettings(slice: SliceParams = baseParams): EstimationSettings {
        return estimateSettingsCache.computeIfAbsent(slice) { estimationSettingsFactory.create(it) }
    }
}

/**
 * Combines the per row providers created for each slice of this config into a single provider.
 */
@PublicApi
fun <T> Config<*>.aggregateProviders(
  create: (Slice<SliceParams>) -> ((rowId: Long) -> T)
): (rowId: Long) -> T? {
  return slices.aggregateProviders(create)
}

/**
 * Maps every row of every slice to the provider created for that slice; for a row in several slices the last one wins.
 *
 * @param create function of [Slice], returns a per row provider
 */
private fun <T, SliceType> List<Slice<SliceType>>.aggregateProviders(
  create: (Slice<SliceType>) -> ((rowId: Long) -> T)
): (rowId: Long) -> T? {
  // Each row maps to one provider; a later slice overwrites an earlier one for shared rows, so
  // slice order decides the result.
  val index = HashMap<Long, (Long) -> T>()
  forEach { slice ->
    val provider = create(slice)
    slice.rows.seq().forEach { rowId -> index[rowId] = provider }
  }
  // Rows in no slice get null rather than an exception, hence the nullable return type.
  return { rowId -> index[rowId]?.invoke(rowId) }
}

/**
 * Index marking the base slice, which sits outside the regular slice list.
 */
@PublicApi
const val BASE_SLICE_INDEX: Int = -1
