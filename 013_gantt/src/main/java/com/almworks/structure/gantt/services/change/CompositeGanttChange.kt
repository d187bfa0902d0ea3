/*
 * Turns one REST change into an ordered list of model changes and applies, inverts and describes
 * that list as a single change. The secondary constructor runs the REST change through
 * ToModelChangeConverter, which can split it into several model changes. accept hands every
 * change, paired with the visitor, to ChainedApplier and builds a new composite from the
 * per-change results. inverse inverts each change and reverses the list, so undoing runs from the
 * last change back to the first.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttConstraint
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingDelayChange
import com.almworks.structure.gantt.rest.data.change.RestBarLevelingPriorityChange
import com.almworks.structure.gantt.rest.data.change.RestBarMaxCapacityChange
import com.almworks.structure.gantt.rest.data.change.RestBarSprintChange
import com.almworks.structure.gantt.rest.data.change.RestBarTypeChange
import com.almworks.structure.gantt.rest.data.change.RestConflictChange
import com.almworks.structure.gantt.rest.data.change.RestConstraintChange
import com.almworks.structure.gantt.rest.data.change.RestDependencyChange
import com.almworks.structure.gantt.rest.data.change.RestGanttChange
import com.almworks.structure.gantt.rest.data.change.RestGanttChangeVisitor
import com.almworks.structure.gantt.rest.data.change.RestScheduledState
import com.almworks.structure.gantt.rest.data.change.RestSchedulingChange
import com.almworks.structure.gantt.scheduling.ConflictChangeAction
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.jira.util.I18nHelper
import java.time.ZoneId
import org.apache.commons.lang3.ObjectUtils

/**
 * The order of changes matters: accept pairs results with changes by position, and inverse depends
 * on this order.
 */
class CompositeGanttChange(
    private val zoneId: ZoneId,
    private val ganttFeatures: GanttFeatures,
    private val changes: List<GanttChange>
) : GanttChange {

    /**
     * The REST change picks the converter method through accept, so one REST change may become
     * several model changes that share zoneId and ganttFeatures.
     */
    constructor(zoneId: ZoneId, ganttFeatures: GanttFeatures, restChange: RestGanttChange)
            : this(zoneId, ganttFeatures, restChange.accept(ToModelChangeConverter(zoneId, ganttFeatures)))

    /**
     * On success, results line up with changes by position. If every result is null, the success
     * holds null rather than a composite. Otherwise it holds a composite as long as changes.
     */
    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange?>>): Result<GanttChange?> =
        changes
            .map { ChangeChainElement(visitor, it) }
            .let { ChainedApplier.apply(it) }
            .flatMap { results ->
                // Changes without a result are taken as their inverse
                (if (results.any { it != null })
                    CompositeGanttChange(zoneId, ganttFeatures, changes.zip(results).map { (change, result) ->
                        result ?: change.inverse()
                    })
                else null).let { Result.success(it) }
            }

    /**
     * For [A, B] this gives [B⁻¹, A⁻¹], so B is undone before A.
     */
    override fun inverse(): GanttChange = CompositeGanttChange(zoneId, ganttFeatures, changes.map { it.inverse() }.reversed())

    /**
     * Only the first change is described, and an empty list gives an empty string, so any changes
     * the converter adds after the first do not appear in the text.
     */
    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String =
        changes.firstOrNull()?.getDescription(i18nHelper, rowDescriptionProvider) ?: ""

    companion object {
        /**
         * Each visit method puts the change that matches the REST change first and adds side
         * changes after it.
         */
        private class ToModelChangeConverter(private val myZoneId: ZoneId, private val ganttFeatures: GanttFeatures) : RestGanttChangeVisitor<List<GanttChange>> {
            override fun visitConstraintChange(change: RestConstraintChange): List<GanttChange> {
                val newConstraint = GanttConstraint.ofRest(change.newConstraint)
                val oldConstraint = GanttConstraint.ofRest(change.oldConstraint)
                return listOf(ConstraintChange(change.rowId, myZoneId, newConstraint, oldConstraint))
            }

            /**
             * Up to five changes are added in a fixed order: dates or deadline, estimate,
             * duration, scheduling mode, leveling delay. Any of them may be missing, so the list
             * can be empty.
             */
            override fun visitSchedulingChange(change: RestSchedulingChange): List<GanttChange> = mutableListOf<GanttChange>().apply {
                val oldState = change.oldState
                val newState = change.newState
                if (schedulingChanged(oldState, newState)) {
                    val newState2 = ScheduledState.of(change.newState)
                    val oldState2 = ScheduledState.of(change.oldState)
                    // change.mode must match a SchedulingChangeType name for valueOf to succeed.
                    add(SchedulingChange(change.rowId, myZoneId, SchedulingChangeType.valueOf(change.mode), true, newState2, oldState2))
                }
                if (estimateChanged(change.oldState, change.newState)) {
                    add(EstimateChange.of(change.rowId, change.newState, change.oldState))
                }
                if (durationChanged(change.oldState, change.newState)) {
                    add(DurationChange.of(change.rowId, change.newState, change.oldState))
                }
                if (schedulingModeChanged(change.oldState, change.newState)) {
                    // A null autoSchedule in the new state is passed on as false.
                    add(ForceAutoSchedulingChange(change.rowId, myZoneId, change.newState.autoSchedule ?: false))
                }
                if (shouldClearLevelingDelay(change, ganttFeatures)) {
                    // The delay from the new state is passed as the old value and null as the new
                    // one, so this change clears the delay and its inverse brings it back.
                    add(BarLevelingDelayChange(change.rowId, null, change.newState.levelingDelay))
                }
            }

            /**
             * BarDependencyChange takes the old value before the new one, the reverse of the other
             * constructors here.
             */
            override fun visitDependencyChange(change: RestDependencyChange): List<GanttChange> = mutableListOf<GanttChange>().apply {
                add(BarDependencyChange(BarDependency.of(change.oldValue), BarDependency.of(change.newValue)))
                if (ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)) {
                    clearTargetLevelingDelayChange(change)?.let { add(it) }
                }
            }

            override fun visitUpdateConflictChange(change: RestConflictChange): List<GanttChange> {
                val newState = ScheduledState.of(change.newState)
                val oldState = ScheduledState.of(change.oldState)
                return mutableListOf<GanttChange>().apply {
                    // The conflict change is always added. Its type and action strings must match
                    // the names of the ConflictType and ConflictChangeAction enums.
                    add(ConflictChange(change.rowId, myZoneId, ganttFeatures, ConflictType.valueOf(change.conflictType), ConflictChangeAction.valueOf(change.action), newState, oldState))
                    if (estimateChanged(change.oldState, change.newState)) {
                        add(EstimateChange.of(change.rowId, change.newState, change.oldState))
                    }
                    if (durationChanged(change.oldState, change.newState)) {
                        add(DurationChange.of(change.rowId, change.newState, change.oldState))
                    }
                    // Unlike the scheduling path, this check does not look at the change mode. Any
                    // positive delay is cleared while resource leveling is on.
                    if (ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)
                        && change.newState.levelingDelay != null && change.newState.levelingDelay > 0
                    ) {
                        add(BarLevelingDelayChange(change.rowId, null, change.newState.levelingDelay))
                    }
                }
            }

            override fun visitBarTypeChange(change: RestBarTypeChange): List<GanttChange> = listOf(BarTypeChange(change.rowId, BarType.valueOf(change.newValue), BarType.valueOf(change.oldValue)))

            override fun visitBarMaxCapacityChange(change: RestBarMaxCapacityChange): List<GanttChange> = listOf(BarMaxCapacityChange(change.rowId, change.newValue, change.oldValue))

            override fun visitBarSprintChange(change: RestBarSprintChange): List<GanttChange> = mutableListOf<GanttChange>()
                .apply {
                    add(BarSprintChange(change.rowId, change.newValue, change.oldValue, change.newSprintName, change.oldSprintName))
                    // A null forceAutoScheduling adds no second change, so the list holds only the
                    // sprint change.
                    change.forceAutoScheduling?.let {
                        add(ForceAutoSchedulingChange(change.rowId, myZoneId, it))
                    }
                }

            override fun visitBarLevelingPriorityChange(change: RestBarLevelingPriorityChange): List<GanttChange> =
                listOf(BarLevelingPriorityChange(change.rowId, change.newValue, change.oldValue))

            override fun visitBarLevelingDelayChange(change: RestBarLevelingDelayChange): List<GanttChange> =
                listOf(BarLevelingDelayChange(change.rowId, change.newValue, change.oldValue))
        }

        /**
         * Only the IDs are compared, so a change to estimate, duration or mode alone does not make
         * a SchedulingChange.
         */
        private fun schedulingChanged(oldState: RestScheduledState, newState: RestScheduledState) =
            oldState.startDateTimeId != newState.startDateTimeId
                    || oldState.finishDateTimeId != newState.finishDateTimeId
                    || oldState.deadlineId != newState.deadlineId

        private fun estimateChanged(oldState: RestScheduledState, newState: RestScheduledState) =
            oldState.estimate != newState.estimate || oldState.defaultEstimateUsed ?: false != newState.defaultEstimateUsed ?: false

        private fun durationChanged(oldState: RestScheduledState, newState: RestScheduledState) =
            oldState.duration != newState.duration

        private fun schedulingModeChanged(oldState: RestScheduledState, newState: RestScheduledState) =
            oldState.autoSchedule != newState.autoSchedule


        /**
         * Because && binds tighter than ||, ESTIMATE and DURATION count only when the finish ID
         * moved. For example, with leveling on and a delay of 3: MOVE gives true, and ESTIMATE
         * with the same finish gives false. A null or zero delay always gives false.
         */
        private fun shouldClearLevelingDelay(change: RestSchedulingChange, ganttFeatures: GanttFeatures): Boolean {
            val changeType = SchedulingChangeType.valueOf(change.mode)
            return change.newState.levelingDelay != null && change.newState.levelingDelay > 0
                    && ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)
                    && (changeType == SchedulingChangeType.MOVE
                    || changeType == SchedulingChangeType.MANUAL_BY_DRAG
                    || (changeType == SchedulingChangeType.ESTIMATE || changeType == SchedulingChangeType.DURATION)
                    && change.oldState.finishDateTimeId != change.newState.finishDateTimeId
                    || changeType == SchedulingChangeType.SCHEDULING_MODE_SWITCH)
        }

        /**
         * The old dependency is used if present, otherwise the new one. Its target gets a leveling
         * delay change with both values null. If both are null, nothing is added.
         */
        private fun clearTargetLevelingDelayChange(change: RestDependencyChange): BarLevelingDelayChange? =
            ObjectUtils.firstNonNull(change.oldValue, change.newValue)?.let { BarLevelingDelayChange(it.target, null, null) }
    }
}
