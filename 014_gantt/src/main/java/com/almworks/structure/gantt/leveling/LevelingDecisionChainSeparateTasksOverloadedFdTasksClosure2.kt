/*
 * Matches fixed-duration tasks that the wrapped predicate also accepts. The predicate is skipped
 * for other tasks.
 */
package com.almworks.structure.gantt.leveling

internal class LevelingDecisionChainSeparateTasksOverloadedFdTasksClosure2(val overloadedTaskPredicate: (LeveledTask) -> Boolean)
    : (LeveledTask) -> Boolean {
    override fun invoke(p1: LeveledTask) = p1.isFixedDuration && overloadedTaskPredicate(p1)
}
