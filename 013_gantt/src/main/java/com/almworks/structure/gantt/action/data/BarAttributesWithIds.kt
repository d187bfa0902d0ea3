/*
 * Pairs a row item's identity and its Gantt id with its stored bar attributes, which may be null.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import com.almworks.structure.gantt.storage.id.GanttId

data class BarAttributesWithIds(
        val barAttributes: BarAttributesAO?,
        val itemId: ItemIdentity,
        val itemGanttId: GanttId
)
