/*
 * Builds a message listing the row ids of moved winners blocked from winning the iteration.
 */
package com.almworks.structure.gantt.leveling

internal class PriorityBasedLevelerLevelingIterationClosure7(private val movedWinners: List<LeveledTask>) : () -> String {

  override fun invoke(): String {
    return "Blocking ${movedWinners.printRowIds()} from winning the iteration."
  }
}
