/*
 * Maps each user action class to the handler that serves it, built once from the injected handler
 * list. At construction the handlers are keyed by their actionType. The resulting key set must
 * equal USER_ACTIONS exactly, or startup throws a GanttException. Later lookups go by the runtime
 * class of the action passed in.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.structure.gantt.exception.GanttException
import kotlin.reflect.KClass

class ServerUserActionHandlerLocator(handlers: List<UserActionHandler<*>>) : UserActionHandlerLocator {

    /**
     * associateBy keeps the last handler when two report the same actionType, so duplicates pass
     * this check silently. The exception message lists the expected types that no handler covers.
     */
    private val handlerRegistry = handlers.associateBy { it.actionType }.also {
        if (it.keys != USER_ACTIONS) throw GanttException("Failed to load User Action Handlers. Missed handlers: ${USER_ACTIONS - it.keys}")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : UserAction> getUserActionHandler(userAction: T): UserActionHandler<T>? = handlerRegistry[userAction::class] as? UserActionHandler<T>

    companion object {
        // Lists every action type the server must handle. Adding a UserAction type here without
        // supplying its handler, or supplying a handler whose type is not listed, makes
        // construction throw.
        val USER_ACTIONS: Set<KClass<out UserAction>> = setOf(
            BacklogMoveAction::class,
            DependencyCreateAction::class,
            DependencyEditAction::class,
            DependencyRemoveAction::class,
            DurationChangeAction::class,
            LevelingDelayAction::class,
            LevelingPriorityChangeAction::class,
            MaxCapacityChangeAction::class,
            EstimateChangeAction::class,
            SchedulingModeSwitchAction::class,
            ConflictResolutionAction.Ignore::class,
            ConflictResolutionAction.UnIgnore::class,
            ConflictResolutionAction.RespectLink::class,
            ConflictResolutionAction.AutoSchedule::class,
            ConflictResolutionAction.ReduceEstimate::class,
            ConflictResolutionAction.IncreaseDuration::class,
            StartDateChangeAction::class,
            FinishDateChangeAction::class,
            MilestoneDateChangeAction::class,
            ResizeBarAction::class,
            MoveBarAction::class,
            MoveMilestoneAction::class,
            MilestoneToggleAction::class,
            SprintChangeAction::class,
            AbstractResourceSettingsUserChange.ResourceAvailabilityChangeAction::class,
            AbstractResourceSettingsUserChange.ResourceCapacityChangeAction::class,
            AbstractResourceSettingsUserChange.ResourceTimezoneChangeAction::class,
            AbstractResourceSettingsUserChange.ResourceCalendarChangeAction::class,
            ResourceLevelingApplyChange::class,
            ResourceLevelingClearChange::class,
            ResourceChangeAction::class,
            DiscardBarSandboxValueAction::class,
            AbstractResourceSettingsUserChange.DiscardResourceSettingsSandboxAction::class,
            DiscardSandboxAllBarValuesAction::class,
            AbstractResourceSettingsUserChange.DiscardAllResourceSettingsSandboxAction::class,
            ChangeMarkerAction::class,
        )
    }
}
