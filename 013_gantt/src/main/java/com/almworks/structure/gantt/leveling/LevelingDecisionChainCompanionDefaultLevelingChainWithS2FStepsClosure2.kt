/*
 * Function object that maps a task to its priority as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure2 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.priority
}
