/*
 * Concrete date handlers for finish-date and start-date edits, each registered by its action
 * class. Both reuse the flow in AbstractDateActionHandler: getSchedulingField selects the settings
 * field that is checked for a spec. createChange passes the row, the possibly null date, the view
 * zone and the settings straight to the matching changeFactory method.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.user.DateChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SchedulingSettings
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.reflect.KClass

internal class FinishDateActionHandler : AbstractDateActionHandler<DateChangeAction.ForUser.FinishDateAction>() {

    override val actionType: KClass<DateChangeAction.ForUser.FinishDateAction>
        get() = DateChangeAction.ForUser.FinishDateAction::class

    /**
     * Finish edits fail in the base handler when the finishDate field has no spec, before
     * createChange is reached.
     */
    override fun getSchedulingField(wrapper: SchedulingSettings): SchedulingField {
        return wrapper.finishDate
    }

    override suspend fun createChange(
        rowId: Long,
        date: LocalDateTime?,
        viewZone: ZoneId,
        context: UserActionContext<*, *>,
        schedulingSettings: SchedulingSettings,
    ): BarAttributeChange? {
        // A null date is forwarded unchanged; the factory's result, null included, becomes the
        // base handler's change.
        return context.changeFactory.finishDate(
            rowId,
            date,
            viewZone,
            schedulingSettings
        )
    }
}

internal class StartDateActionHandler : AbstractDateActionHandler<DateChangeAction.ForUser.StartDateAction>() {

    override val actionType: KClass<DateChangeAction.ForUser.StartDateAction>
        get() = DateChangeAction.ForUser.StartDateAction::class

    /**
     * Start edits fail the same way when the startDate field has no spec.
     */
    override fun getSchedulingField(wrapper: SchedulingSettings): SchedulingField {
        return wrapper.startDate
    }

    override suspend fun createChange(
        rowId: Long,
        date: LocalDateTime?,
        viewZone: ZoneId,
        context: UserActionContext<*, *>,
        schedulingSettings: SchedulingSettings,
    ): BarAttributeChange? {
        return context.changeFactory.startDate(
            rowId,
            date,
            viewZone,
            schedulingSettings
        )
    }
}
