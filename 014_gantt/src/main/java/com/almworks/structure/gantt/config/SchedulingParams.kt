/*
 * Holds the raw scheduling choices read from a slice: optional attribute specs for dates, capacity
 * and leveling priority, plus sprint and resolution flags and a backlog board id.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.leveling.LevelingPriority

/**
 * Any spec may be null when it is not configured.
 */
data class SchedulingParams(
    val allowManualScheduling: Boolean,
    val startSpec: AttributeSpec<Long>?,
    val finishSpec: AttributeSpec<Long>?,
    val milestoneSpec: AttributeSpec<Long>?,
    val useSprint: Boolean,
    val preferSprint: Boolean,
    val useResolutionDateIfPossible: Boolean,
    val maxCapacitySpec: AttributeSpec<Number>?,
    val levelingPrioritySpec: AttributeSpec<LevelingPriority>?,
    val backlogBoard: Long?
)
