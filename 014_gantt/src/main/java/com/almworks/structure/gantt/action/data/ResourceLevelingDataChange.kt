/*
 * Defines the resource leveling attribute changes: Apply and Clear carry a request for resources
 * from a start date, while Store carries one gantt's results keyed by GanttId, with ids to clear,
 * ids to remove and values to update.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.leveling.LevelingOptions
import com.almworks.structure.gantt.storage.id.GanttId

sealed class ResourceLevelingDataChange : AttributeChange {
    data class Apply(
        val resources: List<ItemIdentity>,
        val options: LevelingOptions,
        val startDate: Int
    ) : ResourceLevelingDataChange()

    data class Clear(
        val resources: List<ItemIdentity>,
        val startDate: Int
    ) : ResourceLevelingDataChange()

    data class Store(
        val ganttId: Long,
        val type: LevelingChangeType,
        val clear: List<GanttId>,
        val remove: List<GanttId>,
        val update: Map<GanttId, Long>
    ) : ResourceLevelingDataChange() {
        /**
         * Example: with clear = [a] on a MAIN gantt the result is Store(id, type, clear = [],
         * remove = [a], update); on any other gantt type it is clear = [a], remove = [].
         */
        companion object {
            // On the main gantt the given ids are removed, on any other gantt they are cleared
            fun forGantt(
                gantt: IGantt,
                changeType: LevelingChangeType,
                clear: List<GanttId>,
                update: Map<GanttId, Long>
            ): Store = if (gantt.type == GanttType.MAIN) Store(gantt.id, changeType, listOf(), clear, update)
            else Store(gantt.id, changeType, clear, listOf(), update)
        }
    }
}
