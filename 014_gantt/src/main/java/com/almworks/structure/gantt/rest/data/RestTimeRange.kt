/*
 * A time range bounded by start and finish time IDs.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestTimeRange {
    val startTimeId: Long
    val finishTimeId: Long
}
