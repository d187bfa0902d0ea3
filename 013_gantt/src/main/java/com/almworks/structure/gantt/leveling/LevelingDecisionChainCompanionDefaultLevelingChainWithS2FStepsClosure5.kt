/*
 * Function object that maps a task to its free slack as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure5 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.freeSlack
}
