/*
 * Turns REST change objects into lists of model GanttChange objects, with one visit method for
 * each kind of REST change. Scheduling and conflict changes are split by comparing the old and new
 * RestScheduledState field by field, so that dates, estimate, duration, auto-scheduling mode and
 * leveling delay each become their own change. The zone, feature set and id factory given to the
 * constructor are only read, and no state is kept between calls. Mode, type and action strings are
 * parsed with enum valueOf, so an unknown name throws IllegalArgumentException.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.rest.data.RestBarDependency
import com.almworks.structure.gantt.rest.data.change.RestBarBacklogChange
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingDelayChange
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingPriorityChange
import com.almworks.structure.gantt.rest.data.change.RestBarMaxCapacityChange
import com.almworks.structure.gantt.rest.data.change.RestBarSprintChange
import com.almworks.structure.gantt.rest.data.change.RestBarTypeChange
import com.almworks.structure.gantt.rest.data.change.RestConflictChange
import com.almworks.structure.gantt.rest.data.change.RestDependencyChange
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import com.almworks.structure.gantt.rest.data.change.RestSchedulingChange
import com.almworks.structure.gantt.scheduling.ConflictChangeAction
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.annotations.PublicApi
import org.apache.commons.lang3.ObjectUtils
import java.time.ZoneId

@PublicApi
class ToModelChangeConverterImpl(
  private val zoneId: ZoneId,
  private val ganttFeatures: GanttFeatures,
  private val idFactory: GanttIdFactory
) : ToModelChangeConverter {

    /**
     * Each check adds its change on its own, in a fixed order: dates, estimate, duration,
     * scheduling mode, then leveling delay clearing. A single request can therefore yield anywhere
     * from zero to five changes.
     */
    override fun visitSchedulingChange(change: RestSchedulingChange): List<GanttChange> {
        val result = mutableListOf<GanttChange>()
        if (schedulingChanged(change.oldState, change.newState)) {
            val newStateWithoutEstimate =
                ScheduledState.of(change.newState)
            val oldState =
                ScheduledState.of(change.oldState)
            result.add(
                SchedulingChange(
                    change.rowId,
                    zoneId,
                    SchedulingChangeType.valueOf(change.mode),
                    true,
                    newStateWithoutEstimate,
                    oldState
                )
            )
        }

        if (estimateChanged(change.oldState, change.newState)) {
            result.add(
                EstimateChange.of(change.rowId, change.newState, change.oldState)
            )
        }

        // A DURATION mode always yields a DurationChange, even when nothing differs. For example,
        // a duration going from 5 to 5 in DURATION mode still adds one.
        if (durationChanged(change.oldState, change.newState) || SchedulingChangeType.valueOf(change.mode) == SchedulingChangeType.DURATION) {
            result.add(
                DurationChange.of(change.rowId, change.newState, change.oldState)
            )
        }

        if (schedulingModeChanged(change.oldState, change.newState)) {
            result.add(
                ForceAutoSchedulingChange(change.rowId, zoneId, change.newState.autoSchedule)
            )
        }

        // The old value is the new state's delay, because that is the value being cleared.
        if (shouldClearLevelingDelay(change, ganttFeatures)) {
            result.add(
                BarLevelingDelayChange(
                    change.rowId,
                    newValue = null,
                    oldValue = change.newState.levelingDelay
                )
            )
        }

        return result
    }

    override fun visitDependencyChange(change: RestDependencyChange): List<GanttChange> {
        val oldValue = BarDependency.of(change.oldValue, idFactory)
        val newValue = BarDependency.of(change.newValue, idFactory)
        // The dependency change always comes first. A leveling delay clear is appended only when
        // resource leveling is on and at least one side of the dependency exists.
        return mutableListOf<GanttChange>(BarDependencyChange(oldValue, newValue)).apply {
            if (ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)) {
                val barLevelingDelayChange = clearTargetLevelingDelayChange(change)
                if (barLevelingDelayChange != null) add(barLevelingDelayChange)
            }
        }
    }

    override fun visitUpdateConflictChange(change: RestConflictChange): List<GanttChange> {
        val newValue = ScheduledState.of(change.newState)
        val oldValue = ScheduledState.of(change.oldState)

        val result = mutableListOf<GanttChange>()
        // Unlike visitSchedulingChange, the conflict change is added with no check that the dates
        // differ.
        result.add(
            ConflictChange(
                change.rowId, zoneId, ganttFeatures, ConflictType.valueOf(change.conflictType),
                ConflictChangeAction.valueOf(change.action), newValue, oldValue
            )
        )
        if (estimateChanged(change.oldState, change.newState)) {
            result.add(
                EstimateChange.of(change.rowId, change.newState, change.oldState)
            )
        }

        if (durationChanged(change.oldState, change.newState)) {
            result.add(
                DurationChange.of(change.rowId, change.newState, change.oldState)
            )
        }

        // The delay is cleared whenever leveling is on and the delay is positive, with no mode
        // test like the one in shouldClearLevelingDelay. A delay of 0 or null adds nothing.
        if (ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING) && change.newState.levelingDelay != null &&
            change.newState.levelingDelay!! > 0L
        ) {
            result.add(
                BarLevelingDelayChange(change.rowId, newValue = null, change.newState.levelingDelay)
            )
        }

        return result
    }

    override fun visitBarTypeChange(change: RestBarTypeChange): List<GanttChange> = listOf(
        BarTypeChange(change.rowId, BarType.valueOf(change.newValue), BarType.valueOf(change.oldValue))
    )

    override fun visitBarMaxCapacityChange(change: RestBarMaxCapacityChange): List<GanttChange> = listOf(
        BarMaxCapacityChange(change.rowId, change.newValue, change.oldValue)
    )

    override fun visitBarSprintChange(change: RestBarSprintChange): List<GanttChange> {
        val result = mutableListOf<GanttChange>(
            BarSprintChange(
                change.rowId,
                newValue = change.newValue,
                oldValue = change.oldValue,
                newSprintName = change.newSprintName,
                oldSprintName = change.oldSprintName
            )
        )
        // The forced mode is added only when the flag is non-null, and its value, true or false,
        // is passed on as it is.
        change.forceAutoScheduling?.also { forceAutoScheduling ->
            result.add(ForceAutoSchedulingChange(change.rowId, zoneId, forceAutoScheduling))
        }
        return result
    }

    /**
     * A backlog move reuses BarSprintChange with the same fields, but it never adds a
     * ForceAutoSchedulingChange.
     */
    override fun visitBarBacklogChange(change: RestBarBacklogChange): List<GanttChange> = listOf(
        BarSprintChange(
            change.rowId,
            newValue = change.newValue,
            oldValue = change.oldValue,
            newSprintName = change.newSprintName,
            oldSprintName = change.oldSprintName
        )
    )

    override fun visitBarLevelingPriorityChange(change: RestBarLevelingPriorityChange): List<GanttChange> = listOf(
        BarLevelingPriorityChange(change.rowId, change.newValue, change.oldValue)
    )

    override fun visitBarLevelingDelayChange(change: RestBarLevelingDelayChange): List<GanttChange> = listOf(
        BarLevelingDelayChange(change.rowId, change.newValue, change.oldValue)
    )

    /**
     * Dates and milestone are compared by their ids, not by their resolved times.
     */
    private fun schedulingChanged(oldState: RestScheduledState, newState: RestScheduledState) =
        oldState.startDateTimeId != newState.startDateTimeId ||
        oldState.finishDateTimeId != newState.finishDateTimeId ||
        oldState.milestoneId != newState.milestoneId

    /**
     * A null defaultEstimateUsed counts as false, so null to false is no change, while null to
     * true is one.
     */
    private fun estimateChanged(oldState: RestScheduledState, newState: RestScheduledState) =
        oldState.estimate != newState.estimate ||
        (oldState.defaultEstimateUsed ?: false) != (newState.defaultEstimateUsed ?: false)

    private fun durationChanged(oldState: RestScheduledState, newState: RestScheduledState) =
        oldState.duration != newState.duration

    private fun schedulingModeChanged(
        oldState: RestScheduledState,
        newState: RestScheduledState
    ): Boolean = oldState.autoSchedule != newState.autoSchedule

    /**
     * Because && binds tighter than ||, this requires a positive delay, leveling enabled and one
     * of six mode cases. Those cases are MOVE, MANUAL_BY_DRAG, ESTIMATE or DURATION with a changed
     * finish, CLEAR_FIELDS with both dates null, a manual ESTIMATE with only a finish and a
     * changed estimate, or SCHEDULING_MODE_SWITCH. For example, DURATION mode with delay 3 and an
     * unchanged finish gives false, and a moved finish gives true.
     */
    private fun shouldClearLevelingDelay(
        change: RestSchedulingChange,
        ganttFeatures: GanttFeatures
    ): Boolean {
        // This parse fails the same way as the one already done in visitSchedulingChange if the
        // mode name is unknown.
        val mode = SchedulingChangeType.valueOf(change.mode)
        val levelingDelay = change.newState.levelingDelay
        return levelingDelay != null &&
                levelingDelay > 0L &&
                ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING) &&
                (mode == SchedulingChangeType.MOVE || mode == SchedulingChangeType.MANUAL_BY_DRAG ||
                        (mode == SchedulingChangeType.ESTIMATE || mode == SchedulingChangeType.DURATION) &&
                        change.oldState.finishDateTimeId != change.newState.finishDateTimeId ||
                        (mode == SchedulingChangeType.CLEAR_FIELDS &&
                                change.newState.finishDateTimeId == null &&
                                change.newState.startDateTimeId == null) ||
                        (mode == SchedulingChangeType.ESTIMATE && !change.newState.autoSchedule &&
                                change.newState.startDateTimeId == null &&
                                change.newState.finishDateTimeId != null &&
                                change.oldState.estimate != change.newState.estimate ||
                                mode == SchedulingChangeType.SCHEDULING_MODE_SWITCH))
    }

    /**
     * The old dependency is preferred and the new one is the fallback. Its target bar gets a delay
     * change with both values null. When both sides are null, null is returned and nothing is
     * added.
     */
    private fun clearTargetLevelingDelayChange(change: RestDependencyChange): BarLevelingDelayChange? =
        ObjectUtils.firstNonNull<RestBarDependency?>(change.oldValue, change.newValue)?.let {
            BarLevelingDelayChange(it.target, null, null)
        }
}
