/*
 * Maps a leveled task to its winner sequence, returned as a star-projected Comparable.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure2 : (LeveledTask) -> Comparable<*> {
  override fun invoke(it: LeveledTask): Comparable<*> {
    return it.winnerSequence
  }
}
