/*
 * Selects the tasks a leveling request may move: task bars assigned to a requested resource, or
 * every task bar when no resources are named, that the options allow delaying, mapped to row
 * identities without duplicates.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.services.GanttChartData
import com.almworks.structure.gantt.storage.id.GanttId
import java.util.function.Function

fun getTasksByRequest(request: ResourceLevelingRequest, data: GanttChartData): List<GanttId> {
    val resources = request.resources.toSet()
    return data.bars.asSequence()
        .filter { it.barShouldBeLeveled(resources) && request.options.mayBeDelayed(it) }
        .map { data.ganttGraph[it.rowId]!!.identity }
        .distinct()
        .toList()
}

fun GanttBar.isManual(): Boolean {
    return this.hasManualStart() || this.hasManualFinish() || this.hasResolutionOnly()
}

fun GanttBar.barShouldBeLeveled(resources: Set<ItemIdentity>): Boolean {
    if (this.barType != BarType.TASK)
        return false
    // A null assignment map makes the comparison false, so unassigned bars are skipped when
    // resources are named.
    if (resources.isNotEmpty() && this.resourceAssignment?.keys?.any { resources.contains(it) } != true)
        return false
    return true
}

object ResourceLeveling {
    const val GANTT_LEVELING_LOCKER_NAME = "resourceLevelingGanttLocker"

    @JvmStatic
    fun emptyProvider(): Function<Long, Long?> = Function { null }
}
