/*
 * Holds the state of one task during resource leveling: its schedule, work, priority, capacity,
 * the flags that decide whether it may be delayed, its slack values and its links. Only start,
 * finish, dependenciesSlack and closestParentReference can change after construction, and update
 * rewrites all four from a node's straight-axis schedule.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttSchedule
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.scheduling.TimeAxis
import com.almworks.structure.gantt.storage.id.GanttId

class LeveledTask(
        val rowId: Long,
        val identity: GanttId,
        var start: Long,
        var finish: Long,
        val work: Long,
        val priority: Int,
        val maxCapacity: Double,
        val averageUnits: Double,
        val isResolved: Boolean,
        val isStarted: Boolean,
        val isManual: Boolean,
        val isFixedDuration: Boolean,
        val isAgile: Boolean,
        val freeSlack: Long,
        var dependenciesSlack: Long,
        val duplicateRows: Set<Long>,
        val successors: Collection<GanttId>,
        val incomingByStartToFinishNodes: Set<GanttId>,
        /**
         * Node has outgoing start-to-finish link(s)
         */
        val hasOutStartToFinishLink: Boolean,
        /**
         * Time gap between this node and its closest parent
         */
        var closestParentReference: Long,
        /**
         * Resources assigned to this node and their percents
         */
        val assignment: Map<ItemIdentity, Int>
) {
    /**
     * nodeToSchedule is called once, and that schedule is reused for the parent distance, so the
     * dates and the gap agree. dependentSlack replaces the old value rather than adding to it.
     */
    fun update(node: Node, nodeToSchedule: (Node) -> GanttSchedule, dependentSlack: Long) {
        val schedule = nodeToSchedule(node)
        start = schedule.getStart(TimeAxis.STRAIGHT)
        finish = schedule.getFinish(TimeAxis.STRAIGHT)
        dependenciesSlack = dependentSlack
        closestParentReference = distanceToClosestParent(node, schedule, nodeToSchedule)
    }
}
