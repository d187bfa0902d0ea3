/*
 * Per-task leveling delays keyed by GanttId; ofBean parses the bean's string keys with
 * GanttId.parse. getDelay returns null for ids with no entry.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.storage.id.GanttId

data class ResourceLevelingDelays(val delays: Map<GanttId, Long>) {
    fun getDelay(ganttId: GanttId): Long? {
        return delays[ganttId]
    }

    companion object {
        fun ofBean(bean: ResourceLevelingDelaysBean): ResourceLevelingDelays {
            return ResourceLevelingDelays(bean.delays.mapKeys { GanttId.parse(it.key) })
        }
    }
}
