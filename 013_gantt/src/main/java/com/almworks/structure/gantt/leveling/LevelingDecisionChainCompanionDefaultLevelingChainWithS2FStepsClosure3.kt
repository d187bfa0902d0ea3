/*
 * Function object that maps a task to its resolved flag.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure3 : (LeveledTask) -> Boolean {
    override fun invoke(it: LeveledTask) = it.isResolved
}
