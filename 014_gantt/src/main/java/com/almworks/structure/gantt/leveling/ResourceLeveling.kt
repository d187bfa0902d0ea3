/*
 * Selects the tasks a leveling request covers: task bars assigned to a requested resource, or all
 * task bars when none are requested, that do not end before the request's start date; results are
 * distinct graph identities.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.services.GanttChartData
import com.almworks.structure.gantt.storage.id.GanttId
import java.util.function.LongFunction

object ResourceLeveling {
    const val GANTT_LEVELING_LOCKER_NAME = "resourceLevelingGanttLocker"

    @JvmStatic
    fun emptyProvider() = LongFunction<Long?> { null }
}

/**
 * Used for requests of either kind; unlike getTasksByRequest it does not check whether the options
 * allow delaying the bar.
 */
fun getTasksAfterLevelingStartDate(
    request: ResourceLevelingRequest,
    data: GanttChartData<*>
): List<GanttId> = getTasks(request, data) { bar, resources ->
    bar.barShouldBeLeveled(resources) && crossesLevelingStartDate(request.startDate, bar.startTimestamp, bar.finishTimestamp) }

fun getTasksByRequest(
    request: ApplyResourceLevelingRequest,
    data: GanttChartData<*>
): List<GanttId> = getTasks(request, data) { bar, resources ->
    bar.barShouldBeLeveled(resources) && crossesLevelingStartDate(request.startDate, bar.startTimestamp, bar.finishTimestamp)
            && request.options.mayBeDelayed(bar) }

/**
 * Every selected bar's row must exist in the graph; rows sharing an identity yield it once, in
 * first-seen order.
 */
private fun getTasks(request: ResourceLevelingRequest, data: GanttChartData<*>, predicate: (GanttBar, Set<ItemIdentity>) -> Boolean): List<GanttId> =
    request.resources.toSet().run { data.bars.asSequence().filter { predicate(it, this) } }
        .map{ data.ganttGraph[it.rowId]!!.identity }
        .distinct()
        .toList()

// An empty resource set means every task bar is leveled
fun GanttBar.barShouldBeLeveled(resources: Set<ItemIdentity>) =
    barType == BarType.TASK && (resources.isEmpty() || resourceAssignment?.run { keys.any { resources.contains(it) } } ?: false)

/**
 * A bar counts as manual if it has a manual start, a manual finish, or a resolution only.
 */
fun GanttBar.isManual() = hasManualStart() || hasManualFinish() || hasResolutionOnly()

/**
 * Example: with the start date at 100, a task 50–120 crosses it, 150–200 qualifies by starting
 * after it, and 50–100 does not because it finishes at the start date.
 */
fun crossesLevelingStartDate(startLevelingTimestamp: Long, taskStartTimestamp: Long, taskFinishTimestamp: Long) =
    startLevelingTimestamp <= taskStartTimestamp || taskStartTimestamp <= startLevelingTimestamp && taskFinishTimestamp > startLevelingTimestamp
