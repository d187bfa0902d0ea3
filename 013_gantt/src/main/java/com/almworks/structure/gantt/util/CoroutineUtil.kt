/*
 * Wraps suspending service calls in runBlocking so callers outside coroutines can use them; each
 * function blocks the calling thread until the suspend call finishes and returns its result
 * unchanged.
 */
package com.almworks.structure.gantt.util

import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.structure.gantt.estimate.EstimateProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService
import com.almworks.structure.gantt.services.GanttSearchService
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.SearchItem
import java.time.Duration
import kotlinx.coroutines.runBlocking

fun SchedulingConflictsService.getIgnoredConflictsBlocking(gantt: IGantt): Map<Long, Set<ConflictType>> {
    return runBlocking { getIgnoredConflicts(gantt) }
}

fun EstimateProvider<*>.updateEstimateBlocking(estimate: Duration?, timeSpent: Duration): Result<*> {
    // The time spent is handed over as a lambda that returns the given value each time it is
    // called.
    return runBlocking { updateEstimate(estimate) { timeSpent } }
}

/**
 * runBlocking rethrows failures from searchItems, and the annotation declares GanttException so
 * Java callers can catch it.
 */
@Throws(GanttException::class)
fun GanttSearchService.searchBlocking(forestSpec: ForestSpec, text: String, offset: Int, count: Int): Collection<SearchItem> {
    return runBlocking { searchItems(forestSpec, text, offset, count) }
}
