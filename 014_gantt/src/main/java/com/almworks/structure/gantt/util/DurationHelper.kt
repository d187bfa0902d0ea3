package com.almworks.structure.gantt.util

import java.time.Duration

/**
 * Parses durations from their string form.
 */
interface DurationHelper {
    fun parseDuration(duration: String?): Duration
    /**
     * Accepts a null string; the caller supplies the fallback, which may itself be null.
     */
    fun parseDuration(duration: String?, defaultValue: Duration?): Duration?
}
