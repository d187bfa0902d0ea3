/*
 * Does the same membership test over any Set, so lookup cost follows that set's implementation.
 */
package com.almworks.structure.gantt.leveling

internal class LevelingDecisionChainSeparateTasksDelayableTasksClosure2(private val set: Set<LeveledTask>) : Function1<LeveledTask, Boolean> {
    override fun invoke(p1: LeveledTask): Boolean {
        return p1 in set
    }
}
