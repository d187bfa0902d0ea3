package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.storage.id.GanttId

/**
 * @param  percentsProvider Computes percents of availability for given start and end time and task id
 */
data class NodeAssigmentDetails(
    val identity: GanttId,
    val percentsProvider: (timeFrom: Long, timeTo: Long, id: Long) -> Float,
    val availabilityIndex: AvailabilityIndex
)
