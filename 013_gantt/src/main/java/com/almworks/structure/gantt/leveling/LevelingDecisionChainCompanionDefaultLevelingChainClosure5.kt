/*
 * Function object that maps a task to its closest parent reference as a Long.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionDefaultLevelingChainClosure5 : (LeveledTask) -> Long {
    override fun invoke(it: LeveledTask) = it.closestParentReference
}
