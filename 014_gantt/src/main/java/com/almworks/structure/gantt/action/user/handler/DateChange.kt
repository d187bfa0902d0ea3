/*
 * Sealed pair of variants carrying a new start or a new finish date-time.
 */
package com.almworks.structure.gantt.action.user.handler

import java.time.LocalDateTime

sealed class DateChange {

    data class StartDateChange(val startDate: LocalDateTime) : DateChange()

    data class FinishDateChange(val finishDate: LocalDateTime) : DateChange()
}
