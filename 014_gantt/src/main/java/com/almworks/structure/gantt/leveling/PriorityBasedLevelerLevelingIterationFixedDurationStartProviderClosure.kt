/*
 * Finds the earliest start, at or after a search point, where a fixed-duration task's resource
 * offers enough work. It walks the resource's capacity timeline from the finder's availability
 * index, schedules the fixed duration through the node's calendar and measures available work with
 * the node's resource scheduler.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.GanttGraph
import com.almworks.structure.gantt.resources.OverallocationPeriod
import kotlin.math.max

internal class PriorityBasedLevelerLevelingIterationFixedDurationStartProviderClosure(
  private val graph: GanttGraph,
  private val finder: OverallocationFinder,
  private val overallocation: OverallocationPeriod
) : (LeveledTask, Long?) -> Long? {

  override fun invoke(task: LeveledTask, levelingStart: Long?): Long? {
    // Throws when the row has no node in the graph.
    val node = graph[task.rowId]!!
    val index = finder.availabilityIndexMap.getValue(overallocation.resource)
    val capacityTimeline = index.capacityTimeline
    // Without a leveling start, the search begins where the overallocation period finishes.
    val nextLevelingStart = levelingStart ?: overallocation.finish

    // First capacity interval start at which the task's fixed duration offers enough available work
    return capacityTimeline.tailMap(nextLevelingStart, false).entries.asSequence()
        .map { (interval, _) ->
          val currentIntervalStart = capacityTimeline.lowerKey(interval) ?: nextLevelingStart
          // Keys after the search start are scanned, but the preceding key may lie before it, so
          // it is clamped; e.g. preceding key 100, search start 150 gives 150.
          val rowStart = max(currentIntervalStart, nextLevelingStart)
          val start = node.calendarScheduler.adjustStart(rowStart)
          val finish = node.calendarScheduler.scheduleFinish(start, task.fixedDuration)
          val availableWork = node.resourceScheduler.diff(start, finish)

          // Calendar adjustment may shift the start, so both conditions are rechecked; null from
          // the sequence means no interval fits.
          if (start >= nextLevelingStart && availableWork.toMillis() >= task.work) {
            start
          } else {
            null
          }
        }
        .filterNotNull()
        .firstOrNull()
  }
}
