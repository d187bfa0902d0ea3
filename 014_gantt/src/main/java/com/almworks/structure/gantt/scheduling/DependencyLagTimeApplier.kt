/*
 * Shifts one edge of a schedule by a dependency's lag, counting the lag through the dependent
 * node's calendar scheduler on the given axis. The public applyLagTime picks which edge to move
 * from the dependency type. For default lag it caches the result per node and type.
 */
package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.BarDependency.Type
import com.almworks.structure.gantt.BarDependency.Type.FINISH_TO_FINISH
import com.almworks.structure.gantt.BarDependency.Type.FINISH_TO_START
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.graph.NodeDependency
import com.google.common.collect.Maps
import java.time.Duration
import java.util.EnumMap

class DependencyLagTimeApplier(private val axis: TimeAxis) {
    /**
     * Filled only for default lag: a later call for the same node and type returns the cached
     * schedule even if a different schedule is passed.
     */
    private val nodeScheduleWithAppliedLagTime = Maps.newHashMap<Node, EnumMap<Type, GanttSchedule>>()

    fun applyLagTime(schedule: GanttSchedule, dependencyData: NodeDependency): GanttSchedule {
        // Zero lag returns the input unchanged and never touches the cache.
        if (dependencyData.lagTime == 0L) {
            return schedule
        }

        return if (dependencyData.isDefaultLagTime) {
            nodeScheduleWithAppliedLagTime
                    .computeIfAbsent(dependencyData.node) { EnumMap(Type::class.java) }
                    .computeIfAbsent(dependencyData.type) { calculateLaggedSchedule(schedule, dependencyData) }
        } else {
            calculateLaggedSchedule(schedule, dependencyData)
        }
    }

    private fun calculateLaggedSchedule(schedule: GanttSchedule, nodeDependency: NodeDependency): GanttSchedule =
            when (axis.dependencyType(nodeDependency.type)) {
                // Finish-based types move the finish edge; every other type moves the start.
                FINISH_TO_START, FINISH_TO_FINISH ->
                    axis.createSchedule(schedule.getStart(axis), applyLagTime(schedule.getFinish(axis), nodeDependency))
                else ->
                    axis.createSchedule(applyLagTime(schedule.getStart(axis), nodeDependency), schedule.getFinish(axis))
            }

    /**
     * The lag is a span of working time added from ts via the axis, not a raw millisecond offset.
     */
    private fun applyLagTime(ts: Long, dependencyData: NodeDependency) =
            axis.finish(dependencyData.node.calendarScheduler, ts, Duration.ofMillis(dependencyData.lagTime))
}
