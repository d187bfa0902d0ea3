package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.resources.OverallocationPeriod

/**
 * Accepts tasks running at the timestamp and assigned to the overallocated resource.
 */
class PriorityBasedLevelerGetTasksAtClosure(private val timestamp: Long, private val overallocationPeriod: OverallocationPeriod) : (LeveledTask) -> Boolean {
  /**
   * A task counts at the timestamp over the half-open range [start, finish): a task from 10 to 20
   * counts at 10 and 19 but not at 20.
   */
  override fun invoke(it: LeveledTask): Boolean {
    return it.start <= timestamp && it.finish > timestamp && it.assignment.containsKey(overallocationPeriod.resource)
  }
}
