package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.util.DurationHelper
import java.time.Duration

/**
 * The one- and two-argument parseDuration overloads both reject negative durations; only the
 * three-argument form can allow them.
 */
interface GanttDurationHelper : DurationHelper {

    /**
     * @param duration Text representation of the duration
     * @return Parsed Duration object
     */
    fun parseDuration(duration: String?) = parseDuration(duration, Duration.ZERO, false)!!

    /**
     * @param duration Text representation of the duration
     * @param defaultValue Default value
     * @return Parsed Duration object
     */
    fun parseDuration(duration: String?, defaultValue: Duration?) = parseDuration(duration, defaultValue, false)

    /**
     * @param duration Text representation of the duration
     * @param defaultValue Default value
     * @param allowNegative Whether negative durations are allowed
     * @return Parsed Duration object
     */
    fun parseDuration(duration: String?, defaultValue: Duration?, allowNegative: Boolean): Duration?

    fun formatSeconds(seconds: Long?): String

    /**
     * A null duration formats as zero seconds; sub-second parts are dropped, so 1.9 seconds
     * formats as 1 second.
     */
    fun formatDuration(duration: Duration?) = formatSeconds(duration?.seconds ?: 0)
}
