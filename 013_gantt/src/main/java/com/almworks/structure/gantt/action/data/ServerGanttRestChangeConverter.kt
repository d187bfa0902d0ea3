/*
 * Turns each incoming REST change DTO into the matching server-side UserAction by dispatching on
 * the DTO's concrete type in one `when` expression. Millisecond values become `Duration` or
 * `LocalDateTime` values along the way, and the caller's `ZoneId` is handed to the actions that
 * carry dates. Sprint-related changes ask the agile integration for a missing board id and for the
 * sprint name. Dependency changes parse their link type ids through the id factory. Unknown DTO
 * types, unsupported conflict actions and enum names that `valueOf` cannot match all end in
 * `IllegalArgumentException`.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.action.user.BacklogMoveAction
import com.almworks.structure.gantt.action.user.ChangeMarkerAction
import com.almworks.structure.gantt.action.user.DependencyCreateAction
import com.almworks.structure.gantt.action.user.DependencyEditAction
import com.almworks.structure.gantt.action.user.DependencyRemoveAction
import com.almworks.structure.gantt.action.user.DiscardBarSandboxValueAction
import com.almworks.structure.gantt.action.user.DiscardSandboxAllBarValuesAction
import com.almworks.structure.gantt.action.user.DurationChangeAction
import com.almworks.structure.gantt.action.user.EstimateChangeAction
import com.almworks.structure.gantt.action.user.EstimateEditSide
import com.almworks.structure.gantt.action.user.FinishDateChangeAction
import com.almworks.structure.gantt.action.user.GanttRestChangeConverter
import com.almworks.structure.gantt.action.user.LevelingDelayAction
import com.almworks.structure.gantt.action.user.LevelingPriorityChangeAction
import com.almworks.structure.gantt.action.user.MaxCapacityChangeAction
import com.almworks.structure.gantt.action.user.MilestoneDateChangeAction
import com.almworks.structure.gantt.action.user.MilestoneToggleAction
import com.almworks.structure.gantt.action.user.MoveBarAction
import com.almworks.structure.gantt.action.user.MoveMilestoneAction
import com.almworks.structure.gantt.action.user.ResizeBarAction
import com.almworks.structure.gantt.action.user.ResourceChangeAction
import com.almworks.structure.gantt.action.user.ResourceLevelingApplyChange
import com.almworks.structure.gantt.action.user.ResourceLevelingClearChange
import com.almworks.structure.gantt.action.user.SchedulingModeSwitchAction
import com.almworks.structure.gantt.action.user.SprintChangeAction
import com.almworks.structure.gantt.action.user.StartDateChangeAction
import com.almworks.structure.gantt.action.user.UserAction
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.AutoSchedule
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.Ignore
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.IncreaseDuration
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.ReduceEstimate
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.RespectLink
import com.almworks.structure.gantt.action.user.ConflictResolutionAction.UnIgnore
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.DiscardAllResourceSettingsSandboxAction
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.DiscardResourceSettingsSandboxAction
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.ResourceAvailabilityChangeAction
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.ResourceCalendarChangeAction
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.ResourceCapacityChangeAction
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.ResourceTimezoneChangeAction
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.rest.ResourceLevelingAction
import com.almworks.structure.gantt.rest.data.change.GanttChangeDto.*
import com.almworks.structure.gantt.rest.data.change.RestGanttChange
import com.almworks.structure.gantt.scheduling.ConflictChangeAction
import com.almworks.structure.gantt.scheduling.ConflictType
import java.time.Duration
import java.time.ZoneId
import java.util.EnumSet

/*
    Converts user's REST actions to specific business actions
 */
class ServerGanttRestChangeConverter(
        private val jiraAgile: GreenHopperIntegration,
        private val idFactory: GanttIdFactory
) : GanttRestChangeConverter {

    /**
     * The converter keeps no state between calls, so the result depends only on the DTO and, for
     * date-bearing actions, on `zoneId`. Destructuring declarations below bind by the DTO's
     * `componentN` order, not by name, so reordering a DTO's constructor properties silently swaps
     * the values passed on.
     */
    override fun convert(zoneId: ZoneId, action: RestGanttChange): UserAction = when (action) {
        is BacklogDndDto -> {
            val (rowId, rapidViewId, sprintId) = action
            // `safeRapidViewId` and `resolveSprintName` each look the sprint up on their own, so
            // one backlog move can trigger two sprint lookups. A `sprintId` of 0 gives a null name
            // without any lookup.
            BacklogMoveAction(rowId, safeRapidViewId(rapidViewId, sprintId), sprintId, resolveSprintName(sprintId))
        }
        is DurationChangeDto -> {
            val (rowId, duration) = action
            DurationChangeAction(rowId, toDuration(duration))
        }
        is DependencyCreateActionDto -> {
            // `valueOf` needs the exact constant name and throws `IllegalArgumentException`
            // otherwise, so a misspelled dependency type rejects the whole change.
            val type = BarDependency.Type.valueOf(action.dependencyType)
            val linkTypes = convertLinkTypeIds(action.linkTypeIds)
            DependencyCreateAction(type, action.source, action.target, linkTypes, action.lagTime, action.isDefaultLagTime)
        }
        is DependencyEditActionDto -> {
            val oldType = BarDependency.Type.valueOf(action.oldDependencyType)
            val newType = BarDependency.Type.valueOf(action.newDependencyType)
            val source = action.source
            val target = action.target
            // Old and new link type ids are converted separately into sets, so duplicate ids
            // within either array collapse into one entry.
            val oldLinkTypes = convertLinkTypeIds(action.oldLinkTypeIds)
            val newLinkTypes = convertLinkTypeIds(action.newLinkTypeIds)
            val oldLagTime = action.oldLagTime
            val newLagTime = action.newLagTime
            val oldDefaultLagTime = action.oldDefaultLagTime
            val newDefaultLagTime = action.newDefaultLagTime
            DependencyEditAction(source, target, oldLinkTypes, newLinkTypes, oldType, newType, oldLagTime, newLagTime, oldDefaultLagTime, newDefaultLagTime)
        }
        is DependencyRemoveActionDto -> {
            val type = BarDependency.Type.valueOf(action.dependencyType)
            val linkTypes = convertLinkTypeIds(action.linkTypeIds)
            DependencyRemoveAction(type, action.source, action.target, linkTypes)
        }
        is LevelingDelayActionDto -> {
            val (rowId, delay) = action
            // Delay and priority values are passed through unchanged, with no unit conversion
            // here.
            LevelingDelayAction(rowId, delay)
        }
        is LevelingPriorityActionDto -> {
            val (rowId, levelingPriority) = action
            LevelingPriorityChangeAction(rowId, levelingPriority)
        }
        is EstimateActionDto -> {
            val (rowId, estimate) = action
            EstimateChangeAction(rowId, toDuration(estimate))
        }
        is MaxCapacityActionDto -> {
            val (rowId, maxCapacity) = action
            MaxCapacityChangeAction(rowId, maxCapacity)
        }
        is ConflictResolutionActionDto -> {
            // Both strings are parsed before branching, so an invalid `conflictType` throws even
            // for `AUTO_SCHEDULE`, which does not use it.
            val actionType = ConflictChangeAction.valueOf(action.action)
            val conflictType = ConflictType.valueOf(action.conflictType)
            // Only IGNORE, UNIGNORE and AUTO_SCHEDULE are handled for this DTO, and every other
            // `ConflictChangeAction` value throws. Reduce-estimate, increase-duration and
            // respect-link resolutions arrive as their own DTO types below.
            when (actionType) {
                ConflictChangeAction.IGNORE -> Ignore(action.rowId, conflictType)
                ConflictChangeAction.UNIGNORE -> UnIgnore(action.rowId, conflictType)
                ConflictChangeAction.AUTO_SCHEDULE -> AutoSchedule(action.rowId)
                else -> throw IllegalArgumentException("Not supported conflict type: $actionType")
            }
        }
        is ReduceEstimateConflictResolutionActionDto -> {
            val rowId = action.rowId
            // The estimate is taken as milliseconds: for example, 3600000 becomes a one-hour
            // `Duration`.
            ReduceEstimate(rowId, action.estimate.let { Duration.ofMillis(it) })
        }
        is IncreaseDurationConflictResolutionActionDto -> {
            val duration = Duration.ofMillis(action.duration)
            val startDate = toLocalDateTime(action.startDate)
            val finishDate = toLocalDateTime(action.finishDate)
            val rowId = action.rowId
            // `zoneId` is passed along with the local start and finish, so the action can relate
            // those wall-clock times to the caller's zone.
            IncreaseDuration(rowId, duration, startDate, finishDate, zoneId)
        }
        is RespectLinkConflictResolutionActionDto -> {
            val startDate = toLocalDateTime(action.startDate)
            val finishDate = toLocalDateTime(action.finishDate)
            // The DTO's milestone date is passed as the action's passed-bar date.
            val passedBarDate = toLocalDateTime(action.milestoneDate)
            RespectLink(action.rowId, startDate, finishDate, passedBarDate, zoneId)
        }
        is SchedulingModeSwitchActionDto -> {
            val (rowId, autoSchedule, type) = action
            // The bar type string is parsed with `valueOf`, and an unknown type throws before any
            // dates are converted.
            SchedulingModeSwitchAction(rowId, autoSchedule, BarType.valueOf(type), zoneId, toLocalDateTime(action.barStartDate), toLocalDateTime(action.barFinishDate))
        }
        is StartDateActionDto -> {
            val (rowId, dateInMillis) = action
            // Start, finish and milestone date changes all share the same shape: a row id, the
            // caller's zone and one converted timestamp.
            StartDateChangeAction(rowId, zoneId, toLocalDateTime(dateInMillis))
        }
        is FinishDateActionDto -> {
            val (rowId, dateInMillis) = action
            FinishDateChangeAction(rowId, zoneId, toLocalDateTime(dateInMillis))
        }
        is MilestoneDateActionDto -> {
            val (rowId, dateInMillis) = action
            MilestoneDateChangeAction(rowId, zoneId, toLocalDateTime(dateInMillis))
        }
        is ResizeBarActionDto -> {
            // Six values are bound by position here. The estimate may be null and stays null,
            // while the left-bar estimate goes through `toDuration`.
            val (rowId, startDate, finishDate, estimateInMillis, leftBarEstimateInMillis, dragSide) = action
            ResizeBarAction(
                    rowId,
                    zoneId,
                    toLocalDateTime(startDate),
                    toLocalDateTime(finishDate),
                    estimateInMillis?.let { Duration.ofMillis(it) },
                    toDuration(leftBarEstimateInMillis),
                    when ("start" == dragSide) {
                        // The comparison puts the literal first and is case-sensitive, so only
                        // exactly "start" selects START. Null, "Start" or any other value falls to
                        // FINISH.
                        true -> EstimateEditSide.START
                        else -> EstimateEditSide.FINISH
                    }
            )
        }
        is MoveActionDto -> {
            // A present milestone date decides the kind of move. If it is set, the start and
            // finish values are ignored and a milestone move is built; otherwise a bar move is
            // built.
            val (rowId, newStartDateInMillis, newFinishDateInMillis, newMilestoneDateInMillis) = action
            val milestoneDate = newMilestoneDateInMillis
                    ?.let { CalendarUtils.toLocalDateTime(it) }
            when (milestoneDate) {
                null -> {
                    val newStartDate = newStartDateInMillis
                            ?.let { CalendarUtils.toLocalDateTime(it) }
                    val newFinishDate = newFinishDateInMillis
                            ?.let { CalendarUtils.toLocalDateTime(it) }
                    // Either start or finish may be null here, since each is converted only when
                    // the DTO carries it.
                    MoveBarAction(rowId, zoneId, newStartDate, newFinishDate)
                }
                else -> MoveMilestoneAction(rowId, zoneId, milestoneDate)
            }
        }
        is MilestoneToggleActionDto -> {
            val (rowId, newType) = action
            MilestoneToggleAction(rowId, BarType.valueOf(newType))
        }
        is SprintChangeActionDto -> {
            val (rowId, rapidViewId, sprintId, forceAutoScheduling) = action
            // Sprint changes fill the board id and sprint name the same way as backlog moves, and
            // additionally pass the force-auto-scheduling flag through.
            SprintChangeAction(rowId, safeRapidViewId(rapidViewId, sprintId), sprintId, resolveSprintName(sprintId), forceAutoScheduling)
        }
        is ResourceChangeDto -> {
            val (rowId, newResourceItemId) = action
            // Resource assignment and resource setting changes pass their ids and values through
            // unchanged.
            ResourceChangeAction(rowId, newResourceItemId)
        }
        is ResourceAvailabilityChangeDto -> {
            val (resourceItemId, availability) = action
            ResourceAvailabilityChangeAction(resourceItemId, availability)
        }
        is ResourceCapacityChangeDto -> {
            val (resourceItemId, value) = action
            ResourceCapacityChangeAction(resourceItemId, value)
        }
        is ResourceCalendarChangeDto -> {
            val (resourceItemId, calendarItemId) = action
            ResourceCalendarChangeAction(resourceItemId, calendarItemId)
        }
        is ResourceTimezoneChangeDto -> {
            val (resourceItemId, value) = action
            ResourceTimezoneChangeAction(resourceItemId, value)
        }
        is ResourceLevelingChangeDto -> {
            val (rootItems, options, request, t) = action
            // The `when` has no `else` branch, so it compiles only because
            // `ResourceLevelingAction` has exactly these two constants. Adding a constant requires
            // a new branch here. The clear variant does not receive the leveling options.
            when (ResourceLevelingAction.of(t)) {
                ResourceLevelingAction.APPLY -> ResourceLevelingApplyChange(rootItems, options, request)
                ResourceLevelingAction.CLEAR -> ResourceLevelingClearChange(rootItems, request)
            }
        }
        is DiscardSandboxValueChangeDto -> {
            val (rowId, value) = action
            // value is a bit vector indexed by flag rank
            val result = EnumSet.noneOf(BarSandboxFlag::class.java)
            // Each flag is kept when its rank's bit is set. For example, value 5 (binary 101)
            // selects the flags of rank 0 and rank 2. The `rank < 64` guard matters because a
            // `Long` shift uses only the low six bits of the distance, so rank 64 would otherwise
            // test bit 0 again. A value of 0 yields an empty flag set.
            result.addAll(BarSandboxFlag::class.java.enumConstants.filter { it.rank < 64 && value and (1L shl it.rank) > 0 })
            val flags = AttributeFlags(result)
            DiscardBarSandboxValueAction(rowId, flags)
        }
        is DiscardSandboxResourceSettingsChangeDto -> {
            val (resourceItemId, value) = action
            // value is a bit vector indexed by flag rank
            val result = EnumSet.noneOf(ResourceSandboxFlag::class.java)
            // Uses the same rank-indexed bit decoding as the bar flags above, applied to the
            // resource sandbox flags.
            result.addAll(ResourceSandboxFlag::class.java.enumConstants.filter { it.rank < 64 && value and (1L shl it.rank) > 0 })
            val flags = AttributeFlags(result)
            DiscardResourceSettingsSandboxAction(resourceItemId, flags)
        }
        is DiscardSandboxAllBarValuesChangeDto -> {
            // Discarding all values needs only the row id, so no flag decoding is done.
            DiscardSandboxAllBarValuesAction(action.rowId)
        }

        is DiscardSandboxAllResourceSettingsChangeDto -> {
            // Discarding all resource settings needs only the resource item id.
            DiscardAllResourceSettingsSandboxAction(action.resourceItemId)
        }
        is MarkerChangeDto -> {
            with(action) {
                // `with(action)` makes the marker DTO's properties readable unqualified, and they
                // are passed through without conversion.
                ChangeMarkerAction(markerId, name, date, colorId, alwaysVisible)
            }
        }
        else -> {
            // Any `RestGanttChange` subtype without its own branch above ends here, so a new DTO
            // type needs a branch added to this `when`.
            throw IllegalArgumentException("Not supported change: $action")
        }
    }

    /**
     * Each id is parsed through the id factory, and the results are collected into a set that
     * keeps first-seen order. An empty array yields an empty set.
     */
    private fun convertLinkTypeIds(ids: Array<String>) = ids
            .asSequence()
            .map { idFactory.parseLinkType(it) }
            .toSet()

    /**
     * A positive board id from the client is used as is. A null, zero or negative id falls back to
     * the sprint's own board, and an unknown sprint gives 0. For example, (7, 12) returns 7 with
     * no lookup, while (null, 12) returns sprint 12's board id.
     */
    private fun safeRapidViewId(rapidViewId: Long?, sprintId: Long) = rapidViewId?.takeIf { it > 0 }
            ?: jiraAgile.sprintServicesWrapper.getSprint(sprintId)?.rapidViewId
            ?: 0L

    /**
     * Sprint id 0 short-circuits to null without a lookup, and an id with no matching sprint also
     * yields null.
     */
    private fun resolveSprintName(sprintId: Long) =
            if (sprintId == 0L) null else jiraAgile.sprintServicesWrapper.getSprint(sprintId)?.name

}
