/*
 * Turns a REST change payload into a UserAction, using the given time zone for the conversion.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.structure.gantt.rest.data.change.RestGanttChange
import java.time.ZoneId

interface GanttRestChangeConverter {
    fun convert(zoneId: ZoneId, action: RestGanttChange): UserAction
}
