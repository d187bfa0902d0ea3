/*
 * Wraps a calendar scheduler as a function from a start date-time to the Long that its adjustStart
 * returns.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.calendar.CalendarScheduler
import java.time.LocalDateTime

// Bound reference to scheduler::adjustStart
internal class MoveBarActionHandlerGetFirstHalfChangeClosure2(private val scheduler: CalendarScheduler) : (LocalDateTime) -> Long {
    override fun invoke(startDate: LocalDateTime) = scheduler.adjustStart(startDate)
}
