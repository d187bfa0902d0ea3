/*
 * Function object that maps a task to its start value as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure8 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.start
}
