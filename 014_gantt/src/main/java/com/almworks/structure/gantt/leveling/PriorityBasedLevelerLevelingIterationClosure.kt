/*
 * Computes a start only for tasks in the overloaded set, passing the captured leveling start to
 * the fixed-duration start provider; other tasks get null, and the provider may also return null.
 */
package com.almworks.structure.gantt.leveling

internal class PriorityBasedLevelerLevelingIterationClosure(
  private val overloadedTasks: Set<LeveledTask>,
  private val fixedDurationStartProvider: (LeveledTask, Long?) -> Long?,
  private val levelingStart: Long
) : (LeveledTask) -> Long? {

  override fun invoke(leveledTask: LeveledTask): Long? {
    return leveledTask
        .takeIf { it in overloadedTasks }
        ?.let { fixedDurationStartProvider(it, levelingStart) }
  }
}
