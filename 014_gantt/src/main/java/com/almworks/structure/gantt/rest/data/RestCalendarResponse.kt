/*
 * Describes a calendar by ID and name, with weekly day schedules and dated special-day schedules
 * in customDays.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestCalendarResponse {
    val id : Long
    val name : String
    val weekDays : Collection<RestDaySchedule>
    val customDays : Collection<RestSpecialDaySchedule>
}
