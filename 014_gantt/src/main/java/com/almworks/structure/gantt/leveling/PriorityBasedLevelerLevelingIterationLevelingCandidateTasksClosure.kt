package com.almworks.structure.gantt.leveling

/**
 * Matches tasks that are blocked from winning or from losing the iteration
 */
internal class PriorityBasedLevelerLevelingIterationLevelingCandidateTasksClosure(
  private val tasksUnableToWin: Set<LeveledTask>,
  private val tasksUnableToLose: Set<LeveledTask>
) : (LeveledTask) -> Boolean {

  override fun invoke(it: LeveledTask): Boolean {
    // A task blocked in either direction counts as a candidate.
    return it in tasksUnableToWin || it in tasksUnableToLose
  }
}
