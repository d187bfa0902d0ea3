/*
 * Formatting and unit options: time and date format strings, an ISO-week flag, hours per day, days
 * per week and a default unit char.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestTimeOptions {
    val time: String
    val dateShort: String
    val dateFull: String
    val useISOWeek: Boolean
    val hoursPerDay: Double
    val daysPerWeek: Double
    val defaultUnit: Char
    val timeFormat: String
}
