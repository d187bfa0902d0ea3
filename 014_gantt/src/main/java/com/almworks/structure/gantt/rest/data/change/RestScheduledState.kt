/*
 * Scheduling state of a bar: optional start, finish and milestone ids, estimate, duration and
 * leveling delay, a required auto-schedule flag, and an optional flag for whether the default
 * estimate was used.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestScheduledState {
    val startDateTimeId: Long?
    val finishDateTimeId: Long?
    val milestoneId: Long?
    val estimate: Long?
    val duration: Long?
    val levelingDelay: Long?
    val autoSchedule: Boolean
    val defaultEstimateUsed: Boolean?
}
