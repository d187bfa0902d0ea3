package com.almworks.structure.gantt.leveling

/**
 * Compares a task's start with the moment right after the latest loser start.
 */
class PriorityBasedLevelerFindLevelingStartLevelingStartNextTaskStartClosure(private val latestLoserStart: Long) : (LeveledTask) -> Int {
  /**
   * Sorts tasks by start against latestLoserStart + 1: with latestLoserStart 100, a start of 100
   * gives -1, 101 gives 0, 102 gives +1.
   */
  override fun invoke(it: LeveledTask): Int {
    return when {
      // latestLoserStart near Long.MAX_VALUE would overflow the + 1 and turn the comparison
      // around.
      it.start < latestLoserStart + 1 -> -1
      it.start == latestLoserStart + 1 -> 0
      else -> +1
    }
  }
}
