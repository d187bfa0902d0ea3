/*
 * Function object that maps a task to its work amount as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure9 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.work
}
