package com.almworks.structure.gantt.services.conversion

import com.almworks.jira.structure.api.item.ItemIdentity

/**
 * A planning task of a gantt's structure converted into another item: the two items, and the ids
 * under which the gantt stores per-item data for them (the serialized item ids).
 */
class GanttPlanningTaskConversionEvent(
    val ganttId: Long,
    val sourceItemId: ItemIdentity,
    val targetItemId: ItemIdentity,
    val sourceGanttId: String,
    val targetGanttId: String
)
