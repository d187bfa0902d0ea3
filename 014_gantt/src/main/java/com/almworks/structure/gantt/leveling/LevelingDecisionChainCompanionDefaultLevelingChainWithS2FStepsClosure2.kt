/*
 * Maps a leveled task to its priority, returned as a star-projected Comparable.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure2 : (LeveledTask) -> Comparable<*> {
  override fun invoke(it: LeveledTask): Comparable<*> {
    return it.priority
  }
}
