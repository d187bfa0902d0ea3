/*
 * Function object that maps a task to its row id as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure10 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.rowId
}
