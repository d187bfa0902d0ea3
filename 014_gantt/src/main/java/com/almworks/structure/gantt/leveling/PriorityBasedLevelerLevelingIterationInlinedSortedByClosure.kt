package com.almworks.structure.gantt.leveling

/**
 * Orders the leveled tasks by start, as the search for the next task start after the losers reads them.
 */
internal class PriorityBasedLevelerLevelingIterationInlinedSortedByClosure : Comparator<LeveledTask> {
  /**
   * Ascending start; equal starts compare as 0, which leaves their order to the sort.
   */
  override fun compare(a: LeveledTask, b: LeveledTask): Int = a.start.compareTo(b.start)
}
