/*
 * Describes a day's working schedule as a collection of time ranges.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestDaySchedule {
    val timeRanges: Collection<RestTimeRange>
}
