/*
 * Extension functions on Node that inspect its backward dependencies, meaning its predecessors.
 * One collects the distinct predecessor nodes across all four dependency kinds. The other finds,
 * on the straight time axis, the smallest gap between this node's schedule and the matching edge
 * of any scheduled predecessor.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Direction
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.graph.NodeDependency
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.scheduling.TimeAxis
import kotlin.math.abs

/**
 * A node linked by several dependency kinds appears only once, because the results are gathered
 * into a hash set.
 */
fun Node.getInwardDependencies(): HashSet<Node> = sequenceOf(
    getFinishToStart(Direction.BACKWARD),
    getStartToStart(Direction.BACKWARD),
    getFinishToFinish(Direction.BACKWARD),
    getStartToFinish(Direction.BACKWARD),
)
    .flatten()
    .map { it.node }
    .toHashSet()

/**
 * if there are no dependencies with closest parent, return MAX_VALUE
 */
fun Node.distanceToClosestParent(schedule: GanttSchedule, nodeToSchedule: (Node) -> GanttSchedule?): Long {
    // Reads each backward dependency's predecessor edge (start or finish, as chosen by
    // scheduleEdgeSupplier).
    fun prepareDependencies(dependenciesSupplier: (Direction) -> Set<NodeDependency>, scheduleEdgeSupplier: GanttSchedule.(TimeAxis) -> Long) =
        dependenciesSupplier(Direction.BACKWARD).asSequence().mapNotNull {
            // Predecessors for which nodeToSchedule returns null are dropped, so they never count
            // toward the distance.
            nodeToSchedule(it.node)?.scheduleEdgeSupplier(TimeAxis.STRAIGHT)
        }

    // Each kind pairs one edge of this node with one predecessor edge: for finish-to-start, own
    // start 10 against predecessor finish 7 gives 3. Gaps are absolute, so overlaps count as
    // positive distances too.
    val dist = sequenceOf(
        prepareDependencies(this::getStartToStart, GanttSchedule::getStart).map { abs(schedule.getStart(TimeAxis.STRAIGHT) - it) },
        prepareDependencies(this::getStartToFinish, GanttSchedule::getStart).map { abs(schedule.getFinish(TimeAxis.STRAIGHT) - it) },
        prepareDependencies(this::getFinishToFinish, GanttSchedule::getFinish).map { abs(schedule.getFinish(TimeAxis.STRAIGHT) - it) },
        prepareDependencies(this::getFinishToStart, GanttSchedule::getFinish).map { abs(schedule.getStart(TimeAxis.STRAIGHT) - it) },
    ).flatten().minOrNull()
    return dist ?: Long.MAX_VALUE
}
