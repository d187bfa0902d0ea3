/*
 * Acts as a Consumer callback that stores each schedule it receives under one fixed node, in a map
 * owned by the caller. The node and the target map are captured at construction, so each instance
 * writes to exactly one key, and the write is the whole effect of accept.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.ScheduledGraph
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.resources.OverallocationPeriod
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.services.FreeSlackCalculator
import com.almworks.structure.gantt.services.GanttChartData
import kotlin.reflect.KFunction
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

class PriorityBasedLevelerLevelGraphInlinedLetLambda1(private val node: Node,
                                                      private val nodeToSchedule: (Node) -> GanttSchedule?,
                                                      private val slackCalculator: FreeSlackCalculator,
                                                      private val scheduledGraph: ScheduledGraph,
                                                      private val leveler: PriorityBasedLeveler,
                                                      private val ctx: LevelingContext,
                                                      private val tasks: ArrayList<LeveledTask>,
                                                      private val data: GanttChartData<*>,
                                                      private val filteredScheduledNodes: HashMap<Node, GanttSchedule>,
                                                      private val progressByResource: HashMap<ItemIdentity, Double>,
                                                      private val overallocation: OverallocationPeriod?,
                                                      private val predictedRanges: Map<*, *>,
                                                      private val iterations: AtomicReference<Int?>) : Consumer<GanttSchedule> {
  override fun accept(schedule: GanttSchedule) {
    // HashMap.put replaces any earlier entry for the node, so if schedules A then B are accepted,
    // B remains; the caller sees the change at once because it holds the same map instance.
    filteredScheduledNodes.put(node, schedule)
  }
}
