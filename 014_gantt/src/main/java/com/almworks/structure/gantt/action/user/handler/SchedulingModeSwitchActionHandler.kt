/*
 * Switches a row between automatic and manual scheduling. It always records the mode change and
 * clears any leveling delay. When switching to manual, it pins the bar's current dates as the
 * row's scheduling values unless the row already has manual dates. A task pins its start if the
 * start has a configured spec, otherwise its finish; a milestone pins its milestone date.
 * Switching to manual without both bar dates fails.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.clearLevelingDelay
import com.almworks.structure.gantt.action.createSchedulingChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.SchedulingModeSwitchAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import java.time.ZoneId
import kotlin.reflect.KClass

class SchedulingModeSwitchActionHandler : UserActionHandler<SchedulingModeSwitchAction> {

    private val logger = createLogger()

    override val actionType: KClass<SchedulingModeSwitchAction> = SchedulingModeSwitchAction::class


    override suspend fun handle(
        userAction: SchedulingModeSwitchAction, context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        val update = SequenceUpdate()
        val internalChangeFactory = context.internalChangeFactory
        val modeChange = internalChangeFactory.schedulingModeChange(userAction.rowId, userAction.autoSchedule)
        // The mode change goes first and is marked with a low probability of error.
        update.addChange(modeChange, ProbabilityError.LOW)

        val clearedChange = clearLevelingDelay(userAction.rowId, context)
        if (clearedChange != null) {
            update.addChange(clearedChange, ProbabilityError.LOW)
        }

        // Switching to auto needs no date pinning; the update holds only the mode change and the
        // cleared delay.
        if (userAction.autoSchedule) {
            return Result.success(update)
        }
        // Manual mode needs both bar dates; this failure discards the mode and delay changes
        // already built, since the update is not returned.
        if (userAction.barStartDate == null || userAction.barFinishDate == null) {
            logger.debug {
                "Assertion failed: start: ${userAction.barStartDate}, finish: ${userAction.barFinishDate}"
            }
            return Result.fail(Result.ErrorType.UPDATE_FAILURE)
        }

        val attributes = context.getBarAttributes(userAction.rowId)
        // Lazy, so the resource zone is looked up only when a task date change is actually
        // created.
        val resourceZone: ZoneId by lazy { context.getResourceZone(userAction.rowId) }
        when (userAction.barType) {
            BarType.TASK -> {
                // A used sprint counts as manual dates; in that case the existing dates are kept
                // and nothing is pinned.
                val hasManualDates = attributes != null &&
                    (attributes.isSprintUsed || attributes.manualStart != null || attributes.manualFinish != null)
                if (hasManualDates) {
                    return Result.success(update)
                }

                val settings = context.config.getSchedulingSettings(userAction.rowId)
                val start = settings.start
                // Only one date is written: start takes priority over finish, and when neither has
                // a spec no date change is added.
                if (start.spec != null) {
                    val startChange = context.createSchedulingChange(
                        userAction.rowId, start,
                        userAction.barStartDate.atZone(userAction.zoneId),
                        resourceZone,
                        GanttAttribute.START
                    )
                    update.addChange(startChange)
                } else if (settings.finish.spec != null) {
                    val finishChange = context.createSchedulingChange(
                        userAction.rowId, settings.finish,
                        userAction.barFinishDate.atZone(userAction.zoneId),
                        resourceZone,
                        GanttAttribute.FINISH
                    )
                    update.addChange(finishChange)
                }
            }

            BarType.MILESTONE -> {
                // An existing manual milestone date is kept; otherwise the bar start is used as
                // the milestone date, and a null change adds nothing.
                val hasManualDate = attributes != null && attributes.milestoneDate != null
                if (!hasManualDate) {
                    val settings = context.config.getSchedulingSettings(userAction.rowId)
                    settings.createMilestoneChange(
                        userAction.rowId, userAction.barStartDate,
                        userAction.zoneId, context
                    )?.run { update.addChange(this) }
                }
            }
            else -> {}
        }
        return Result.success(update)
    }
}
