/*
 * Tests whether a task is in the held hash set, using the task's equals and hashCode.
 */
package com.almworks.structure.gantt.leveling

internal class LevelingDecisionChainSeparateTasksOverloadedFdTasksClosure(private val set: HashSet<LeveledTask>) : Function1<LeveledTask, Boolean> {
    override fun invoke(p1: LeveledTask): Boolean {
        return p1 in set
    }
}
