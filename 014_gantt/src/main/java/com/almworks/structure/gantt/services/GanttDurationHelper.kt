/*
 * Converts between duration text and Duration, and the default overloads delegate to the two
 * abstract methods.
 */
package com.almworks.structure.gantt.services

import com.atlassian.annotations.PublicSpi

import java.time.Duration

@PublicSpi
interface GanttDurationHelper {
    fun parseDuration(duration: String?, defaultValue: Duration?, allowNegative: Boolean): Duration?
    fun formatSeconds(seconds: Long?): String
    /**
     * Defaults to ZERO and disallows negatives; the !! throws if the full overload still returns
     * null.
     */
    fun parseDuration(duration: String?): Duration {
        return parseDuration(duration, Duration.ZERO, false)!!
    }

    fun parseDuration(duration: String?, defaultValue: Duration?): Duration? {
        return parseDuration(duration, defaultValue, false)
    }

    /**
     * A null duration formats as zero seconds.
     */
    fun formatDuration(duration: Duration?): String {
        return formatSeconds(duration?.seconds ?: 0L)
    }
}
