/*
 * Accepts a task only if it is fixed-duration and the supplied predicate holds. The predicate is
 * never called for tasks that are not fixed-duration.
 */
package com.almworks.structure.gantt.leveling

internal class LevelingDecisionChainSeparateTasksOverloadedFdTasksClosure2(
    private val overloadedTaskPredicate: (LeveledTask) -> Boolean
) : Function1<LeveledTask, Boolean> {

    override fun invoke(it: LeveledTask): Boolean {
        return it.isFixedDuration && overloadedTaskPredicate(it)
    }
}
