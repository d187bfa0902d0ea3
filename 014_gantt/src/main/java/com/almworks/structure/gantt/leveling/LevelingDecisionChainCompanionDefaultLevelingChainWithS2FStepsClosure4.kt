/*
 * Maps a leveled task to its isResolved flag as a Boolean.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure4 : (LeveledTask) -> Boolean {
  override fun invoke(it: LeveledTask): Boolean {
    return it.isResolved
  }
}
