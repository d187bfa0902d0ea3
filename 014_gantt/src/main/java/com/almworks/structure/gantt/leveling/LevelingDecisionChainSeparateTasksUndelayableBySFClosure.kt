/*
 * A single stateless instance that maps a task to a lazy sequence over its incoming
 * start-to-finish node ids.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.storage.id.GanttId

internal object LevelingDecisionChainSeparateTasksUndelayableBySFClosure : (LeveledTask) -> Sequence<GanttId> {
    override fun invoke(leveledTask: LeveledTask) = leveledTask.incomingByStartToFinishNodes.asSequence()
}
