/*
 * Function object that maps a task to its dependencies slack as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure6 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.dependenciesSlack
}
