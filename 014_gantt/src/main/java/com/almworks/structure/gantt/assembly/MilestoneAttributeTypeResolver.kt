/*
 * Marks rows whose Gantt attributes flag a milestone as changeable Milestone bars. warmUp loads
 * attributes for the row set and must run before resolveType.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.attributes.GanttAttributes

class MilestoneAttributeTypeResolver(private val attributeProvider: BarAttributeProvider): BarTypeResolver {

    /**
     * Null until warmUp; replaced on each warm-up.
     */
    private var attributes: Map<Long, GanttAttributes>? = null

    override fun warmUp(rows: LongSet) {
        attributes = attributeProvider.getAttributes(rows)
    }

    override fun resolveType(rowId: Long): BarTypeResolution? {
        // Calling this before warmUp throws, rather than treating the row as a non-milestone.
        val attrs = attributes ?: throw NullPointerException("warmUp required first")
        // Rows missing from the map give null.
        return if (attrs[rowId]?.isMilestone == true) BarType.MILESTONE.toChangeableResolution() else null
    }
}
