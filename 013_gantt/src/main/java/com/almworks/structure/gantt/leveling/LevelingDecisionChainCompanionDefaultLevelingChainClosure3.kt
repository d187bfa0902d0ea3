/*
 * Function object that maps a task to its started flag.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure3 : (LeveledTask) -> Boolean {
    override fun invoke(it: LeveledTask) = it.isStarted
}
