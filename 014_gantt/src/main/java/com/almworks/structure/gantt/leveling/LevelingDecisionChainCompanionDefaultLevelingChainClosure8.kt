/*
 * Maps a leveled task to its start value as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure8 : (LeveledTask) -> Long {
  override fun invoke(it: LeveledTask): Long {
    return it.start
  }
}
