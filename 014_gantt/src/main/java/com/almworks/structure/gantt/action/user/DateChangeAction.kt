/*
 * Bar actions that set a date in zoneId; the date may be null.
 */
package com.almworks.structure.gantt.action.user

import java.time.LocalDateTime
import java.time.ZoneId

sealed interface DateChangeAction : BarUserAction {
    val zoneId: ZoneId
    val date: LocalDateTime?
}
