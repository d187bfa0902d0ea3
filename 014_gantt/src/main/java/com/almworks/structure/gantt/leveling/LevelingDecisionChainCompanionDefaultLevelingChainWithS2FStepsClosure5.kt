/*
 * Maps a leveled task to its isStarted flag as a Boolean.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure5 : (LeveledTask) -> Boolean {
  override fun invoke(it: LeveledTask): Boolean {
    return it.isStarted
  }
}
