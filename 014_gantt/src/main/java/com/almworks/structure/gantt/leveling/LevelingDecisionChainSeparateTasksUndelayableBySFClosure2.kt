/*
 * Looks up a task by id in the given map, returning null when the id is absent.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.storage.id.GanttId

internal class LevelingDecisionChainSeparateTasksUndelayableBySFClosure2(val map: Map<GanttId, LeveledTask>) : (GanttId) -> LeveledTask? {
    override fun invoke(p1: GanttId) = map[p1]
}
