/*
 * Builds a message naming, by comma-separated row id, the losers blocked from losing the iteration
 * because of new conflicts.
 */
package com.almworks.structure.gantt.leveling

internal class PriorityBasedLevelerLevelingIterationClosure2(private val conflictingLosers: List<LeveledTask>) : () -> String {

  override fun invoke(): String {
    return "Blocking ${conflictingLosers.joinToString { it.rowId.toString() }} from losing the iteration because " +
        "of new conflicts."
  }
}
