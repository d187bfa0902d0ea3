/*
 * Maps a leveled task to its free slack value as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure6 : (LeveledTask) -> Long {
  override fun invoke(it: LeveledTask): Long {
    return it.freeSlack
  }
}
