/*
 * Predicate that is true when the set given at construction contains the task.
 */
package com.almworks.structure.gantt.leveling

internal class LevelingDecisionChainSeparateTasksDelayableTasksClosure2(private val set: Set<LeveledTask>) : (LeveledTask)->Boolean {
    override fun invoke(p1: LeveledTask) = set.contains(p1)
}
