/*
 * Supplies a progress log line lazily: the text is built only when invoked, and the gantt's id and
 * structure id are read from the leveler at that moment rather than at construction. Each call
 * rebuilds the string; nothing is cached.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.resources.OverallocationPeriod
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.services.GanttChartData
import java.util.concurrent.atomic.AtomicReference

/**
 * progress is printed as a plain whole number followed by a percent sign, with no scaling or
 * bounds check; a value of 42 renders as Leveling progress: 42% followed by the bracketed ids.
 */
class PriorityBasedLevelerLevelGraphInlinedLetLambda3(private val progress: Byte,
                                                      private val leveler: PriorityBasedLeveler,
                                                      private val ctx: LevelingContext,
                                                      private val tasks: ArrayList<LeveledTask>,
                                                      private val data: GanttChartData<*>,
                                                      private val filteredScheduledNodes: HashMap<Node, GanttSchedule>,
                                                      private val progressByResource: HashMap<ItemIdentity, Double>,
                                                      private val overallocation: OverallocationPeriod?,
                                                      private val predictedRanges: Map<*, *>,
                                                      private val iterations: AtomicReference<Int?>) : () -> String {
  override fun invoke(): String {
    return "Leveling progress: $progress% [ganttId=${leveler.gantt.id}, structureId=${leveler.gantt.structureId}]."
  }
}
