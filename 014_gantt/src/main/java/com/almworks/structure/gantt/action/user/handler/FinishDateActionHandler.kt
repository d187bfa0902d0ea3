/*
 * Handles a finish-date change through the sandbox-aware date handler base. It hands the manual
 * finish factory method to the base, names the finish field of the scheduling settings, and builds
 * changes with the settings' finish-change method.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.user.FinishDateChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.config.SchedulingSettings
import java.time.LocalDateTime
import java.time.ZoneId

class FinishDateActionHandler : AbstractSandboxAwareDateActionHandler<FinishDateChangeAction>(InternalChangeFactory::manualFinishChange) {
    override val actionType = FinishDateChangeAction::class

    override fun getSchedulingField(settings: SchedulingSettings) = settings.finish

    /**
     * Both the incoming date and the returned change may be null.
     */
    override suspend fun createChange(rowId: Long, date: LocalDateTime?, viewZone: ZoneId, context: UserActionContext<*, *>, settings: SchedulingSettings): BarAttributeChange? {
        return settings.createFinishChange(rowId, date, viewZone, context)
    }

}
