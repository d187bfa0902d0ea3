/*
 * Maps a graph node to its leveled task only when the task is not manual and has incoming
 * start-to-finish links; as a side effect it sets the task's start to the node's new straight
 * schedule start.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.ScheduledGraph
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.scheduling.TimeAxis
import com.almworks.structure.gantt.storage.id.GanttId

internal class PriorityBasedLevelerLevelingIterationLevelingStartByResourceClosure(
    private val taskByIdentity: Map<GanttId, LeveledTask>,
    private val scheduledGraph: ScheduledGraph
) : (Node) -> LeveledTask? {
    override fun invoke(node: Node): LeveledTask? =
        taskByIdentity[node.identity]?.takeIf { !it.isManual && !it.incomingByStartToFinishNodes.isEmpty() }?.also { task -> scheduledGraph.getSchedule(node).ifPresent { s -> task.start = s.getStart(TimeAxis.STRAIGHT) } }
}
