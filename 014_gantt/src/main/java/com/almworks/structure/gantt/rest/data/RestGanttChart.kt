/*
 * Response for one gantt chart: version, gantt identity, calendars, timezone definitions,
 * scheduling fields, permission and config. The chart body comes in full or in incremental, and
 * both are nullable, as are the license, resource leveling info and change counter. Readers must
 * therefore check which parts are present before using them. Errors raised during processing are
 * listed in effectErrors.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel
import com.almworks.structure.gantt.rest.data.config.RestGanttConfig
import com.atlassian.annotations.PublicApi

@PublicApi
interface RestGanttChart {
    val version : RestChartVersion
    val structureId : Long
    val gantt : RestGantt
    val zoneId: String
    val full: RestFullGanttChartUpdate?
    val incremental: RestIncrementalGanttChartUpdate?
    val config: RestGanttConfig
    val calendars: List<RestCalendarResponse>
    val calendarId: Long
    val resourceCalendarId: Long
    val timezoneDefinitions: RestTimezoneDefinitions
    /**
     * Map of startDateId, deadlineId -> RestSchedulingFields.
     */
    val schedulingFields: Map<Int, RestSchedulingFields>
    val expiringLicense: RestLicense?
    val resourceLevelingInfo: Any?
    val changeCounter: Int?
    val permission: GanttPermissionLevel
    val effectErrors: List<RestGanttError>
}
