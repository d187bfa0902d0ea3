/*
 * Maps a leveled task to its work, returned as a star-projected Comparable.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure10 : (LeveledTask) -> Comparable<*> {
  override fun invoke(it: LeveledTask): Comparable<*> {
    return it.work
  }
}
