/*
 * Pairs a node identity with a percentage and an availability index in one value object.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.storage.id.GanttId

data class NodeAssigmentDetails(
        val identity: GanttId,
        val percents: Float,
        val availabilityIndex: AvailabilityIndex
)
