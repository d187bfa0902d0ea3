/*
 * Gathers sandbox-specific data for the effector. Per-row bar attributes, with their stored flag
 * bits decoded, and per-row leveling delays are merged into one list per row id. Resource
 * attributes are loaded for the items in the structure's resource forest for the sandbox, and only
 * those carrying sandbox flags are kept.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.attributes.AOBarAttributeProvider
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.attributes.ClearAttributeFlag
import com.almworks.structure.gantt.attributes.buildSandboxFlags
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.resources.ResourceAttributeProvider
import com.almworks.structure.gantt.resources.ResourceAttributes
import com.almworks.structure.gantt.resources.ServerResourceValueSerializer
import java.util.EnumSet

class SandboxEffectorAttributeProvider(private val sandboxAttributeProvider: AOBarAttributeProvider,
                                       private val levelingDelayAttributeProvider: BarAttributeProvider,
                                       private val resourceUtilityService: ResourceUtilityService,
                                       private val forestService: ForestService,
                                       private val rowManager: RowManager,
                                       private val resourceProvider: ResourceAttributeProvider) {

    /**
     * A row can get up to two entries: one InternalAttributeData from the bar provider and one
     * LevelingDelayData.
     */
    fun getSandboxAttribute(rows: LongSet): Map<Long, List<SandboxAttributeData>> {
        val barAttributes = sandboxAttributeProvider.getAttributes(rows) { attributes, sliceInfo, _, _, _ ->
            attributes?.let {
                // Absent flags are read as zero, so no ClearAttributeFlag is decoded for that row.
                val bits = it.attributeFlags ?: 0L
                // Decode the stored bit vector: each flag occupies the bit at its rank
                val list = ClearAttributeFlag::class.java.enumConstants.filterTo(EnumSet.noneOf(ClearAttributeFlag::class.java)) {
                    // For example, bits 0b101 yield the flags of rank 0 and rank 2. The rank bound
                    // keeps the shift inside the 64-bit Long.
                    it.rank < 64 && 0L < (bits and (1L shl it.rank))
                }
                val attributeFlags = AttributeFlags(list)
                SandboxAttributeData.InternalAttributeData(it,
                            buildSandboxFlags(attributeFlags, it, sliceInfo, resourceUtilityService, ServerResourceValueSerializer))
            }
        }
        // Only the delay value and its sandbox flags are kept from each leveling-delay result.
        val levelingDelay = levelingDelayAttributeProvider.getAttributes(rows).mapValues {
            SandboxAttributeData.LevelingDelayData(it.value.levelingDelay, it.value.sandboxFlags)
        }
        // Grouping keeps encounter order, so in each row's list the bar entry comes before the
        // leveling-delay entry.
        return (barAttributes.asSequence() + levelingDelay.asSequence()).groupBy({it.key}, {it.value})
    }

    fun getResourceAttributes(structureId: Long, sandboxId: Long) : Map<ItemIdentity, ResourceAttributes>{
        val resourcesForestSpec = GanttUtils.getUnsecuredResourceForestSpec(structureId, sandboxId)
        val forestSource = forestService.getForestSource(resourcesForestSpec)
        val rows = forestSource.latest.forest.rows
        // Each row id in the latest forest is mapped to its item identity, in forest order, before
        // loading resource attributes for the sandbox.
        val items = rows.seq().map { rowManager.getRow(it).itemId }.toList()
        val attributes = resourceProvider.load(sandboxId, items)
        // Resources whose sandboxFlags are empty are dropped, so the map holds only resources that
        // carry sandbox flags.
        return attributes.filterValues { it.sandboxFlags.isNotEmpty() }
    }
}
