/*
 * Holds the configured scheduling fields and flags used by the Gantt scheduler. The leveling
 * priority spec is private and only reachable through a getter that also checks whether the
 * resource leveling feature is enabled.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.leveling.LevelingPriority
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.annotations.PublicApi
import java.time.LocalDateTime

/**
 * Configured scheduling settings.
 *
 * To create instances of this class, use SchedulingSettingsFactory.
 */
@PublicApi
data class SchedulingSettings(
    val start: SchedulingField,
    val finish: SchedulingField,
    val milestone: SchedulingField,
    val resolutionFinish: SchedulingField,
    val isSprintUsed: Boolean,
    val isSprintPreferred: Boolean,
    val isResolutionUsed: Boolean,
    val maxCapacitySpec: AttributeSpec<Number>?,
    val backlogBoard: Long?,
    private val levelingPrioritySpec: AttributeSpec<LevelingPriority>?,
    private val ganttFeatures: GanttFeatures
) {
    // Leveling priority is only exposed while resource leveling is enabled
    fun getLevelingPrioritySpec(): AttributeSpec<LevelingPriority>? =
        if (levelingPrioritySpec != null && ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING))
            /**
             * A null spec yields null even when the feature is on, and the feature flag is only
             * consulted once a spec exists.
             */
            levelingPrioritySpec else null

    /**
     * The result is true only when resolution use is on and every passed date is null. For
     * example, (null, null) gives isResolutionUsed and (null, date) gives false. With no
     * arguments, all() on the empty array is true, so the result is just isResolutionUsed.
     */
    fun canUseResolutionFinish(vararg dates: LocalDateTime?) =
        isResolutionUsed && dates.all { it == null }

}
