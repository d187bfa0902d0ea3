/*
 * Maps a leveled task to its row id as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure10 : (LeveledTask) -> Long {
  override fun invoke(it: LeveledTask): Long {
    return it.rowId
  }
}
