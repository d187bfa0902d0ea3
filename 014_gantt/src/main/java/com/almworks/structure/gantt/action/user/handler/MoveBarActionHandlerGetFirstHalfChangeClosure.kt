/*
 * Wraps a calendar scheduler as a function from a finish date-time to the Long that its
 * adjustFinish returns.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.calendar.CalendarScheduler
import java.time.LocalDateTime

// Bound reference to scheduler::adjustFinish
internal class MoveBarActionHandlerGetFirstHalfChangeClosure(private val scheduler: CalendarScheduler) : (LocalDateTime) -> Long {
    override fun invoke(finishDate: LocalDateTime) = scheduler.adjustFinish(finishDate)
}
