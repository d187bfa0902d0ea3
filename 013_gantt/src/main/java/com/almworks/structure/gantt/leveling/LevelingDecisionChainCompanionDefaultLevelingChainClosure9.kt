/*
 * Function object that maps a task to its row id as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure9 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.rowId
}
