package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.row.RowMapper
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.HidingReason
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.forest.GanttForest
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import java.util.EnumMap

/**
 * The assembly of one gantt's forest, worked out once when made (the assembly cache makes a new one when the forest
 * or its items change). A row's bar type is what the bar type resolver gives; a row with children is a group when it
 * shows no issue (the resolver has no type for it) or, while the configuration treats parents as groups
 * (`allowIssueGroups`), when it is an issue task. A row with no type shows no bar. A row belongs to the group of its
 * nearest group ancestor. Rows the chart's owner may not see are hidden, and so is a group with no visible task or
 * milestone under it (an empty group, listed in the hidden bars).
 */
class ForestGanttAssembly(
    ganttForest: GanttForest,
    @Suppress("UNUSED_PARAMETER") rowMapper: RowMapper,
    barTypeResolver: BarTypeResolver,
    private val invisibleRows: LongSet,
    idResolver: GanttItemIdResolver,
    config: Config<*>
) : GanttAssembly {
    private val types = HashMap<Long, BarTypeResolution>()
    private val groups = HashMap<Long, Long>()
    private val identities = HashMap<Long, GanttId>()
    private val rowsByItem = HashMap<String, LongArray>()
    private val emptyGroups = LongOpenHashSet()

    init {
        val forest = ganttForest.forest
        // Every row is passed to the resolver before the loop asks for types one row at a time.
        barTypeResolver.warmUp(LongOpenHashSet.createFrom(forest.rows))
        val treatParentsAsGroups = config.base.getTreatParentsAsGroups()
        for (i in 0 until forest.size()) {
            val row = forest.getRow(i)
            // A row has children when the next row is deeper. The last row never has children.
            val hasChildren = i + 1 < forest.size() && forest.getDepth(i + 1) > forest.getDepth(i)
            val resolution = barTypeResolver.resolveType(row)
            val type = when {
                hasChildren && resolution == null -> BarTypeResolution(BarType.GROUP, false)
                // A task shown as a group keeps the task's isChangeable. A non-null resolution is
                // implied by the TASK check.
                hasChildren && treatParentsAsGroups && resolution?.type == BarType.TASK -> BarTypeResolution(BarType.GROUP, resolution.isChangeable)
                else -> resolution ?: BarTypeResolution.NONE
            }
            types[row] = type
            val parentIndex = forest.getParentIndex(i)
            if (parentIndex >= 0) {
                val parent = forest.getRow(parentIndex)
                // Forest order puts a parent before its children, so the parent's type and group
                // are already known here.
                val group = if (types[parent]?.type == BarType.GROUP) parent else groups[parent] ?: 0L
                // 0 means no group ancestor, and such rows get no entry in groups.
                if (group != 0L) groups[row] = group
            }
            if (type.type != BarType.NONE) {
                val identity = idResolver.toGanttItem(row)
                identities[row] = identity
                // Several rows can show the same item, so rows are collected per serialized id.
                rowsByItem.getOrPut(identity.serialize()) { LongArray() }.add(row)
            }
            // Every group starts out empty; the loop below clears the ones that are not.
            if (type.type == BarType.GROUP) emptyGroups.add(row)
        }
        // A visible task or milestone makes each group above it non-empty
        for ((row, type) in types) {
            // Groups and rows without a bar do not make a group non-empty, and neither do
            // invisible rows.
            if (type.type == BarType.NONE || type.type == BarType.GROUP || invisibleRows.contains(row)) continue
            var group = groups[row] ?: 0L
            // The walk stops at a group that was already cleared, because every group above it was
            // cleared on that earlier walk.
            while (group != 0L && emptyGroups.exclude(group)) {
                group = groups[group] ?: 0L
            }
        }
    }

    override fun getType(rowId: Long): BarType? = types[rowId]?.type

    override fun getIdentity(rowId: Long): GanttId? = identities[rowId]

    override fun getGroup(rowId: Long): Long = groups[rowId] ?: 0L

    override fun isTypeEditable(rowId: Long): Boolean = types[rowId]?.isChangeable ?: false

    /**
     * An empty group is hidden even when its row is visible.
     */
    override fun isHidden(rowId: Long): Boolean = invisibleRows.contains(rowId) || emptyGroups.contains(rowId)

    override fun getRowIds(ganttId: GanttId): LongList = rowsByItem[ganttId.serialize()] ?: LongList.EMPTY

    override fun getHiddenBars(): EnumMap<HidingReason, Collection<Long>> {
        val hidden = EnumMap<HidingReason, Collection<Long>>(HidingReason::class.java)
        // Only empty groups are listed here. Rows hidden because they are invisible are not
        // listed.
        hidden[HidingReason.EMPTY_GROUP] = emptyGroups.toNativeArray().toList()
        return hidden
    }
}
