/*
 * Holds the time tracking units and converts an estimate format into the number of milliseconds in
 * one unit of that format.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.atlassian.annotations.PublicApi
import java.util.concurrent.TimeUnit

/**
 * Configuration settings of time tracking by JIRA application
 */
@PublicApi
data class TimeTrackingConfig(
        val hoursPerDay: Double,
        val dayPerWeek: Double,
) {
    /**
     * Returns milliseconds per unit as a Double; a day spans hoursPerDay hours, so with 8 it is
     * 3,600,000 × 8 = 28,800,000, and any format not listed gives 0.
     */
    fun getMillisecondsFactor(format: CustomEstimateFormat<*>) = when (format) {
        CustomEstimateFormat.DURATION_MILLISECONDS -> 1
        CustomEstimateFormat.DURATION_SECONDS -> TimeUnit.SECONDS.toMillis(1)
        CustomEstimateFormat.DURATION_MINUTES -> TimeUnit.MINUTES.toMillis(1)
        CustomEstimateFormat.DURATION_HOURS -> TimeUnit.HOURS.toMillis(1)
        CustomEstimateFormat.DURATION_DAYS -> TimeUnit.HOURS.toMillis(1) * hoursPerDay
        else -> 0
    }.toDouble()
}
