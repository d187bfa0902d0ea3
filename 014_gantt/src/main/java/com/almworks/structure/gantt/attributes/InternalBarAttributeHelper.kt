/*
 * Turns stored per-item bar attributes into converted values keyed by row id. Rows are first
 * resolved to GanttIds, and the attributes for all those ids are loaded in one suspend call. Rows
 * are then grouped by slice parameters from the config; each slice gets one SliceInfo, and every
 * row in it is passed to the converter. The converter also receives the sandbox flag from
 * isSandbox, which subclasses can override.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSizedIterable
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.resources.ResourceValueSerializer
import com.almworks.structure.gantt.storage.RowItemIdMappingCallback
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi

@PublicApi
open class InternalBarAttributeHelper(
    protected val config: Config<*>,
    private val idResolver: GanttItemIdResolver,
    private val attributeSpecValidator: AttributeSpecValidator,
    private val resourceUtilityService: ResourceUtilityService?,
    private val resourceValueSerializer: ResourceValueSerializer?,
    private val loadAttributes: suspend (Collection<GanttId>) -> Map<String, InternalBarAttributes>) {

    /**
     * Passed to the converter for every row; with internalToGanttAttributes, true turns on sandbox
     * flag computation.
     */
    open protected fun isSandbox(): Boolean {
        return false
    }

    suspend fun buildAttributes(rows: LongSizedIterable): Map<Long, GanttAttributes> {
        return buildAttributes(rows, ::internalToGanttAttributes)
    }


    suspend fun <T> buildAttributes(rows: LongSizedIterable, converter: (InternalBarAttributes?, SliceInfo, ResourceUtilityService?, ResourceValueSerializer?, Boolean) -> T?): Map<Long, T> {
        val rowsToId = LongObjHppcOpenHashMap.createForAdd<GanttId>(rows.size())
        idResolver.forAllItems(rows, RowItemIdMappingCallback { row, id -> rowsToId.put(row, id) })

        val res = HashMap<Long, T>()

        // One batch load; the result is keyed by the serialized GanttId, which is looked up below
        // with id.serialize().
        val aoMap = loadAttributes(rowsToId.values())
        // No stored attributes yields an empty map and skips slice setup entirely.
        if (aoMap.isEmpty()) return res

        for ((sliceParams, sliceRows) in config.getParams(rows)) {
            val sliceInfo = createSliceInfo(sliceParams)

            for (row in sliceRows.seq()) {
                val rowId = row.toLong()
                // Rows the resolver did not map to an id are skipped.
                val id = rowsToId[rowId] ?: continue
                val bar = converter(aoMap[id.serialize()], sliceInfo, resourceUtilityService, resourceValueSerializer, isSandbox())
                // A null from the converter leaves the row out of the result.
                if (bar != null) res[rowId] = bar
            }
        }
        return res
    }

    /**
     * Called once per slice; the field-existence checks later decide whether stored max capacity
     * and fixed duration are ignored.
     */
    protected open fun createSliceInfo(params: SliceParams): SliceInfo {
        val schedulingSettings = config.getSchedulingSettings(params)
        val estimationSettings = config.getEstimationSettings(params)
        val maxCapacityExistingField = attributeSpecValidator.isExistingFieldSpec(schedulingSettings.maxCapacitySpec)
        val fixedDurationIsExistingField = attributeSpecValidator.isExistingFieldSpec(estimationSettings.readFixedDurationSpec())

        val levelingPrioritySpec = schedulingSettings.getLevelingPrioritySpec()
        // A null leveling priority spec counts as not rank.
        val levelingPriorityIsRank = levelingPrioritySpec != null && attributeSpecValidator.isRankSpec(levelingPrioritySpec)
        val resourceSpec = params.getAttribute("resourcesSpec")
        return SliceInfo(schedulingSettings, maxCapacityExistingField, fixedDurationIsExistingField, levelingPriorityIsRank, resourceSpec)
    }
}
