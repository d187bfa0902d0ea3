/*
 * Adjusts the bar attributes that another provider computes, so that milestones on memo items stop
 * carrying their own milestone date when the due date supplies it. The wrapped provider runs
 * first. Rows that are milestones on memo items, and whose configured deadlineSpec attribute has
 * the id "duedate", are copied out. The due date is then read for those rows in one batch, and
 * every such row that has a due date gets its milestone date cleared. canApply just forwards to
 * the wrapped provider.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongArray
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.attributes.GanttAttributesBuilder
import com.almworks.structure.gantt.services.change.EstimateChange

class MemoMilestoneAwareBarAttributeProvider(
    private val delegate: BarAttributeProvider,
    private val config: Config<GanttConfigDto>,
    private val rowManager: RowManager,
    private val attributeService: StructureAttributeService,
    private val forestSpec: ForestSpec
) : BarAttributeProvider {
    override fun canApply(change: EstimateChange): Boolean {
        return delegate.canApply(change)
    }

    override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> {
        val map: Map<Long, GanttAttributes> = delegate.getAttributes(rows)

        // filter milestone on memo with due date
        val filtered = map.filterTo(LinkedHashMap<Long, GanttAttributes>(), ::isMemoMilestone)
        // When no row qualifies, the attribute service is not queried and the wrapped result is
        // returned unchanged.
        if (filtered.isEmpty()) {
            return map
        }

        // collect rows and duedate values
        val rows: LongArray = LongArray.create(filtered.keys)
        val dueDatesMap = attributeService.getAttributeValues(forestSpec, rows, listOf(CoreAttributeSpecs.DUEDATE))

        // reset the milestone date of rows that have a due date
        filtered.entries.forEach { entry ->
            val rowAttributes = entry.value
            val dueDate = dueDatesMap.get(entry.key, CoreAttributeSpecs.DUEDATE)
            // Rows with no due date keep the milestone date the wrapped provider gave them.
            if (dueDate != null) {
                val updated = GanttAttributesBuilder.of(rowAttributes).milestoneDate(null).build()
                entry.setValue(updated)
            }
        }

        // Right-hand entries win in map plus, so each updated row replaces its original while all
        // other rows pass through. The result has exactly the keys of the wrapped result.
        return map + filtered
    }

    private fun isMemoMilestone(entry: Map.Entry<Long, GanttAttributes>): Boolean {
        val rowId = entry.key
        val attributes = entry.value
        // Short-circuiting means rowManager.getRow is only called for rows that are already
        // milestones.
        if (!attributes.isMilestone || !CoreIdentities.isMemo(rowManager.getRow(rowId).itemId)) {
            return false
        }
        val dateAsAttribute = config.getParams(rowId).getAttribute("deadlineSpec")
        return dateAsAttribute?.id == "duedate"
    }
}
