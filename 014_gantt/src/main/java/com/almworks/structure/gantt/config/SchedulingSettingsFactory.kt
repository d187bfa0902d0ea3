/*
 * Builds SchedulingSettings either directly from SchedulingParams or from slice parameters, which
 * a private reader first converts into SchedulingParams. The reader applies dependency rules:
 * manual date specs and sprint use require manual scheduling, and sprint preference and the
 * backlog board require sprint use. Resolution, capacity and leveling priority are read regardless
 * of the other flags.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.attributes.LevelingPriorityFormat
import com.atlassian.annotations.PublicSpi

@PublicSpi
interface SchedulingSettingsFactory {
    fun create(params: SchedulingParams): SchedulingSettings

    /**
     * This default overload delegates to the params overload, so implementers only need to supply
     * create(params).
     */
    fun create(slice: SliceParams): SchedulingSettings {
        return create(slice.readSchedulingParams())
    }
}

private fun SliceParams.readSchedulingParams(): SchedulingParams {
    val allowManualScheduling = getBoolean("allowManualScheduling", false)
    // When manual scheduling is off, no start, finish or deadline spec is read, even if one is
    // stored in the slice.
    val startSpec = if (allowManualScheduling) getAttribute("startDateSpec", ValueFormat.TIME) else null
    val finishSpec = if (allowManualScheduling) getAttribute("finishDateSpec", ValueFormat.TIME) else null
    val milestoneSpec = if (allowManualScheduling) getAttribute("deadlineSpec", ValueFormat.TIME) else null

    val useSprint = allowManualScheduling &&
        getBoolean("useSprintForManualScheduling", false)
    // Short-circuiting means the preference key is read only when sprint use holds, so
    // preferSprint always implies useSprint.
    val preferSprint = useSprint && getBoolean("preferSprintOverManualDates", false)
    val useResolutionDateIfPossible = getBoolean("useResolvedAsManualFinish", false)

    val maxCapacity = getAttribute("maxCapacitySpec", ValueFormat.NUMBER)
    val levelingPrioritySpec = getAttribute("levelingPrioritySpec", LevelingPriorityFormat.LEVELING_PRIORITY_FORMAT)
    // The board id defaults to null and is discarded whenever sprints are not used.
    val backlogBoard = if (useSprint) getLong("sprintBacklogBoard", null) else null

    return SchedulingParams(
        allowManualScheduling,
        startSpec,
        finishSpec,
        milestoneSpec,
        useSprint,
        preferSprint,
        useResolutionDateIfPossible,
        maxCapacity,
        levelingPrioritySpec,
        backlogBoard
    )
}
