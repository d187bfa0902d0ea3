/*
 * Handles start-date change actions by giving the shared sandbox-aware date handler its
 * start-specific pieces: the manual-start change factory passed to the base constructor, the start
 * scheduling field, and a start-change builder taken from the scheduling settings.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.user.StartDateChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SchedulingSettings
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.reflect.KClass

class StartDateActionHandler :
  AbstractSandboxAwareDateActionHandler<StartDateChangeAction>(InternalChangeFactory::manualStartChange) {

  override val actionType: KClass<StartDateChangeAction> = StartDateChangeAction::class

  /**
   * Chooses the start field from the settings, so the base handler works on the start rather than
   * another scheduling field.
   */
  override fun getSchedulingField(settings: SchedulingSettings): SchedulingField =
    settings.start

  /**
   * Passes the nullable result of settings.createStartChange straight through, with all arguments
   * unchanged.
   */
  override suspend fun createChange(
    rowId: Long,
    date: LocalDateTime?,
    viewZone: ZoneId,
    context: UserActionContext<*, *>,
    settings: SchedulingSettings
  ): BarAttributeChange? = settings.createStartChange(rowId, date, viewZone, context)
}
