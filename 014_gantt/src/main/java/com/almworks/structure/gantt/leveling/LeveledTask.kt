/*
 * Mutable leveling state of one Gantt task: identity, timing, work, capacity, slack, links and
 * resource assignment. update refreshes the timing, slack and parent-distance fields from a newly
 * computed schedule. updateWinnerSequence records that this task won over other tasks by raising
 * its sequence above all of theirs.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.scheduling.TimeAxis
import com.almworks.structure.gantt.storage.id.GanttId
import java.time.Duration
import kotlin.math.max

class LeveledTask(
    val rowId: Long,
    val identity: GanttId,
    var start: Long,
    var finish: Long,
    val work: Long,
    val priority: LevelingPriority,
    val maxCapacity: Double,
    val isResolved: Boolean,
    val isStarted: Boolean,
    val isManual: Boolean,
    val isFixedDuration: Boolean,
    val fixedDuration: Duration,
    val isAgile: Boolean,
    val freeSlack: Long,
    var dependenciesSlack: Long,
    val duplicateRows: Set<Long>,
    val successors: Collection<GanttId>,
    val incomingByStartToFinishNodes: Set<GanttId>,
    val hasOutStartToFinishLink: Boolean,
    var closestParentReference: Long,
    val assignment: Map<ItemIdentity, Int>,
    var nodeAssigmentDetails: NodeAssigmentDetails? = null
) {

  var winnerSequence: Long = 0L

  fun update(node: Node, nodeToSchedule: (Node) -> GanttSchedule?, dependentSlack: Long) {
    // A null schedule leaves every field unchanged, the slack included.
    val schedule = nodeToSchedule(node) ?: return
    start = schedule.getStart(TimeAxis.STRAIGHT)
    finish = schedule.getFinish(TimeAxis.STRAIGHT)
    dependenciesSlack = dependentSlack
    closestParentReference = node.distanceToClosestParent(schedule, nodeToSchedule)
  }

  fun updateWinnerSequence(losers: Collection<LeveledTask>) {
    // An empty losers collection changes nothing. Otherwise, an own sequence of 2 with losers at 4
    // and 1 gives 5, while an own sequence of 7 stays 7.
    val maxLoserSequence = losers.maxOfOrNull { it.winnerSequence } ?: return
    winnerSequence = max(this.winnerSequence, maxLoserSequence + 1L)
  }

}
