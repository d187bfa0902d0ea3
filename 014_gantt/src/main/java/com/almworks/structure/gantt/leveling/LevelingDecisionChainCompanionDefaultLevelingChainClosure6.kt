/*
 * Maps a leveled task to its closest parent reference as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure6 : (LeveledTask) -> Long {
  override fun invoke(it: LeveledTask): Long {
    return it.closestParentReference
  }
}
