/*
 * Bundles what an export needs for one chart: gantt settings, one full chart update, calendars,
 * timezone definitions and a config typed by SliceDescription. The schedulingFields keys are the
 * startDateId and deadlineId ints carried in gantt.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestExportChart<SliceDescription : Any> {
    val gantt: RestExportGantt
    val zoneId: String
    val calendars: List<RestCalendarResponse>
    val calendarId: Long
    val resourceCalendarId: Long
    val timezoneDefinitions: RestTimezoneDefinitions
    val full : RestFullGanttChartUpdate
    /**
     * SliceDescription flows through to config.overrides.
     */
    val config: RestExportGanttConfig<SliceDescription>
    /**
     * Map of startDateId, deadlineId -> RestSchedulingFields.
     */
    val schedulingFields: Map<Int, RestSchedulingFields>
}
