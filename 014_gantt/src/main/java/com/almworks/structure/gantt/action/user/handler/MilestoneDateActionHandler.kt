/*
 * Handles milestone date change actions by plugging milestone-specific pieces into the
 * sandbox-aware date handler base: the milestone scheduling field, the milestoneDateChange factory
 * reference and settings.createMilestoneChange.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.user.MilestoneDateChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.config.SchedulingSettings
import java.time.LocalDateTime
import java.time.ZoneId

class MilestoneDateActionHandler : AbstractSandboxAwareDateActionHandler<MilestoneDateChangeAction>(InternalChangeFactory::milestoneDateChange) {
    override val actionType = MilestoneDateChangeAction::class

    override fun getSchedulingField(settings: SchedulingSettings) = settings.milestone

    /**
     * Delegates entirely to the scheduling settings; the date may be null and is passed on as is,
     * together with the view zone and context.
     */
    override suspend fun createChange(rowId: Long, date: LocalDateTime?, viewZone: ZoneId, context: UserActionContext<*, *>, settings: SchedulingSettings) =
        settings.createMilestoneChange(rowId, date, viewZone, context)
}
