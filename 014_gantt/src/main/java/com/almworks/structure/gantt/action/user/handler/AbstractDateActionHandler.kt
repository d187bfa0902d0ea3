/*
 * Handles a user's edit of a bar's date by turning it into a SequenceUpdate for that row. handle
 * reads the row's scheduling settings, asks the subclass which scheduling field applies, and fails
 * with UPDATE_FAILURE when that field has no spec, so createChange only runs once the field is
 * configured. The change the subclass builds, if any, can then be joined by a switch to manual
 * mode for auto-scheduled bars and by an unignore change when the conflict factory returns one.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.DateChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.Result.ErrorType.UPDATE_FAILURE
import java.time.LocalDateTime
import java.time.ZoneId

abstract class AbstractDateActionHandler<T : DateChangeAction> : UserActionHandler<T> {

    private val logger = createLogger(this)

    override suspend fun handle(userAction: T, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val rowId = userAction.rowId
        val schedulingSettings = getSchedulingSettings(context, rowId)
        val manualCFWrapper: SchedulingField = getSchedulingField(schedulingSettings)
        val manualField = manualCFWrapper.spec

        if (manualField == null) {
            logger.debug { "Manual Field is not configured" }
            return Result.fail(UPDATE_FAILURE, context.i18n.getText("s.gantt.update.manual-cf-not-configured"))
        }

        val date = userAction.date
        val zone = userAction.zoneId

        val change = createChange(
            rowId,
            date,
            zone,
            context,
            schedulingSettings
        )

        // createChange may return null; the update then starts empty but can still carry the mode
        // switch and unignore changes below, so a successful result may hold no changes at all.
        val sequenceUpdate = if (change != null) {
            SequenceUpdate.of(change)
        } else {
            SequenceUpdate()
        }

        val currentAttributes = context.getBarAttributes(rowId)
        // Missing bar attributes are treated like a manually scheduled bar, so no mode change is
        // added.
        if (currentAttributes != null && currentAttributes.isAutoScheduled) {
            // If the item was auto-scheduled, we switch it to Manual mode.
            val schedulingModeChange = context.internalChangeFactory.schedulingModeChange(rowId, false)
            sequenceUpdate.addChange(schedulingModeChange, ProbabilityError.LOW)
        }

        // if the item was ignored by user, we remove it from the list of ignored items
        context.conflictChangeFactory.unignore(rowId)?.let {
            sequenceUpdate.addChange(it)
        }

        return Result.success(sequenceUpdate)
    }

    protected fun getSchedulingSettings(context: UserActionContext<*, *>, rowId: Long) =
        context.config.getSchedulingSettings(
            rowId
        )

    /**
     * Picks which field of the row's settings the edit targets; a null spec on it is what makes
     * handle fail before any change is built.
     */
    abstract fun getSchedulingField(settings: SchedulingSettings): SchedulingField

    abstract suspend fun createChange(
        rowId: Long,
        date: LocalDateTime?,
        viewZone: ZoneId,
        context: UserActionContext<*, *>,
        settings: SchedulingSettings,
    ): BarAttributeChange?
}
