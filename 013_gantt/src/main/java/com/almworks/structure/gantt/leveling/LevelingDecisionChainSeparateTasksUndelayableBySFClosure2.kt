/*
 * Resolves a GanttId to its task through the held map. It returns null for any id the map lacks.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.storage.id.GanttId

internal class LevelingDecisionChainSeparateTasksUndelayableBySFClosure2(
    private val map: Map<GanttId, LeveledTask>
) : Function1<GanttId, LeveledTask?> {

    override fun invoke(p1: GanttId): LeveledTask? {
        return map[p1]
    }
}
