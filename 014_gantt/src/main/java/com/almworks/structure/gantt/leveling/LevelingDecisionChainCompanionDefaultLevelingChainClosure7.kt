/*
 * Maps a leveled task to its dependencies slack value as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure7 : (LeveledTask) -> Long {
  override fun invoke(it: LeveledTask): Long {
    return it.dependenciesSlack
  }
}
