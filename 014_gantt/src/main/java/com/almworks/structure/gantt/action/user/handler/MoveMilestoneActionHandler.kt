/*
 * Converts a milestone move into a SequenceUpdate for one row. It looks up the row's milestone
 * scheduling settings and fails with an update-failure result if they have no spec. Otherwise it
 * builds a milestone scheduling change at the new date, then adds a switch to manual scheduling
 * and a conflict un-ignore when they apply.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.createSchedulingChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.MoveMilestoneAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import org.slf4j.Logger
import java.time.ZoneId
import kotlin.reflect.KClass

class MoveMilestoneActionHandler : UserActionHandler<MoveMilestoneAction> {
  private val logger: Logger = createLogger()

  override val actionType: KClass<MoveMilestoneAction> = MoveMilestoneAction::class

  override suspend fun handle(userAction: MoveMilestoneAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
    val (rowId, zone, date) = userAction
    val ganttItemId = context.itemIdResolver.toGanttItem(rowId)
    val resourceZone: ZoneId = context.getResourceZone(rowId)
    val schedulingSettings = context.config.getSchedulingSettings(rowId)
    // Settings with a null spec count as missing, so the check below treats them the same as
    // absent ones.
    val milestoneDateSettings = schedulingSettings.milestone.takeIf { it.spec != null }
    if (milestoneDateSettings == null) {
      logger.debug { "Scheduling field is not found" }
      return Result.fail(Result.ErrorType.UPDATE_FAILURE, context.i18n.getText("s.gantt.update.manual-cf-not-configured"))
    }
    val barAttributes = context.getBarAttributes(rowId)

    val issue = CoreIdentities.isIssue(context.itemIdResolver.fromGanttItem(ganttItemId))
    // The action's date is placed in the action's own zone, while the resource zone is passed
    // separately.
    val updates = SequenceUpdate.of(context.createSchedulingChange(
      rowId,
      milestoneDateSettings,
      date.atZone(zone),
      resourceZone,
      GanttAttribute.MILESTONE,
      issue))

    // Switch from automatic to manual scheduling
    if (context.isSandbox || barAttributes?.isAutoScheduled == true) {
      updates.addChange(context.internalChangeFactory.schedulingModeChange(rowId, false), ProbabilityError.LOW)
    }

    // The un-ignore change is added only when the factory returns one; a null result leaves the
    // update unchanged.
    context.conflictChangeFactory.unignore(rowId)?.let(updates::addChange)
    return Result.success(updates)
  }

}
