/*
 * Ties a day schedule to one specific date given by dateId.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSpecialDaySchedule {
    val schedule: RestDaySchedule
    /**
     * Calendar's time format
     */
    val dateId: Long
}
