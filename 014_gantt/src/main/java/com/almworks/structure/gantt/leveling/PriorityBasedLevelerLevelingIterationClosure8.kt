/*
 * Looks up a row's delay in the captured leveling delays.
 */
package com.almworks.structure.gantt.leveling

internal class PriorityBasedLevelerLevelingIterationClosure8(private val delays: LevelingDelays) : (Long) -> Long? {
  override fun invoke(rowId: Long) = delays[rowId]
}
