package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.DateChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result

/**
 * A date handler that, in a sandbox whose manual field is not configured, keeps the date as the bar's own value
 * (epoch millis in the action's zone) through [internalChange]; otherwise the date goes through the base handling.
 */
abstract class AbstractSandboxAwareDateActionHandler<T : DateChangeAction>(
  private val internalChange: suspend InternalChangeFactory.(Long, Long?) -> BarAttributeChange
) : AbstractDateActionHandler<T>() {

  private val log = createLogger(this)

  override suspend fun handle(userAction: T, context: UserActionContext<*, *>): Result<SequenceUpdate> {
    val rowId = userAction.rowId
    // Only in a sandbox with no manual field. Outside a sandbox, or with the field set, the base
    // handler writes the date.
    if (context.isSandbox && getSchedulingField(getSchedulingSettings(context, rowId)).spec == null) {
      log.debug { "Manual Field is not configured" }
      // The wall time is read in the action's zone, e.g. 1970-01-01T01:00 at +01:00 gives 0. A
      // null date gives a null timestamp.
      val timestamp = userAction.date?.atZone(userAction.zoneId)?.toInstant()?.toEpochMilli()
      return Result.success(SequenceUpdate.of(context.internalChangeFactory.internalChange(rowId, timestamp)))
    }
    return super.handle(userAction, context)
  }
}
