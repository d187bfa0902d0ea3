package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.UpdateHandler
import com.almworks.structure.gantt.services.change.EstimateChange
import com.atlassian.annotations.PublicSpi

/**
 * Extension point for supplying extra attributes per bar and reacting to updates.
 */
@PublicSpi
interface BarAttributeProvider : UpdateHandler {
    /**
     * Returns attributes keyed by row id for the requested rows.
     */
    fun getAttributes(rows: LongSet): Map<Long, GanttAttributes>

    /**
     * @return whether this provider can apply the given [EstimateChange]
     */
    fun canApply(change: EstimateChange): Boolean
}
