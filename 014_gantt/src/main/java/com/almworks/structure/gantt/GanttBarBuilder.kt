/*
 * Collects every attribute of a Gantt bar in an immutable data class, so a caller sets only the
 * values it knows and then calls createGanttBar to get a GanttBar. Values flow from the
 * constructor or from copy(...) straight into GanttBar's constructor.
 */
package com.almworks.structure.gantt

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.scheduling.SchedulingConflict

/**
 * Omitted parameters fall back to zero, false or null. Each copy(...) call returns a new builder,
 * so a partly built instance can be shared and extended without being changed.
 */
data class GanttBarBuilder(
    val barType: BarType? = null,
    val rowId: Long = 0,
    val startTimestamp: Long = 0,
    val finishTimestamp: Long = 0,
    val hasManualStart: Boolean = false,
    val hasManualFinish: Boolean = false,
    val hasMilestone: Boolean = false,
    val hasResolutionOnly: Boolean = false,
    val hasChangeableType: Boolean = false,
    val isInBacklog: Boolean = false,
    val estimate: Long = 0,
    val duration: Long = 0,
    val fixedDuration: Long = 0,
    val progress: Double = 0.0,
    val freeSlack: Long = 0,
    val totalSlack: Long = 0,
    val dependentSlack: Long = 0,
    val maxCapacity: Double? = null,
    val levelingDelay: Long? = null,
    val schedulingConflicts: Set<SchedulingConflict>? = null,
    val storyPoints: Double? = null,
    val groupRows: LongSet? = null,
    val resourceAssignment: Map<ItemIdentity, Int>? = null,
    val security: Any? = null,
    val resourceError: Boolean = false,
    val autoSchedule: Boolean = false,
    val defaultEstimateUsed: Boolean = false,
    val sliceIndex: Int = 0,
    val sprintId: Long = 0,
    val rapidViewId: Long = 0,
    val resolved: Boolean = false,
    val useSprint: Boolean = false,
    val timeTrackingValueUsed: Boolean = false,
    val isMilestoneAtSameDayStart: Boolean = false,
    val parentId: Long = 0,
    val connectedSubtasksCount: Int = 0,
    val sandboxFlags: Long = 0
) {
    /**
     * Passes each field on without checking or adjusting it, so a finish before a start passes
     * through as it stands.
     */
    fun createGanttBar(): GanttBar {
        // Arguments are positional, so they follow GanttBar's parameter order; here useSprint
        // comes before sprintId and rapidViewId, unlike the order of the fields above.
        return GanttBar(
            barType, rowId, startTimestamp, finishTimestamp, hasManualStart, hasManualFinish, hasMilestone,
            hasResolutionOnly, hasChangeableType, isInBacklog, estimate, duration, fixedDuration, progress,
            freeSlack, totalSlack, dependentSlack, maxCapacity, levelingDelay, schedulingConflicts, storyPoints,
            groupRows, resourceAssignment, security, resourceError, autoSchedule, defaultEstimateUsed, sliceIndex,
            useSprint, sprintId, rapidViewId, resolved, timeTrackingValueUsed, isMilestoneAtSameDayStart, parentId,
            connectedSubtasksCount, sandboxFlags
        )
    }
}
