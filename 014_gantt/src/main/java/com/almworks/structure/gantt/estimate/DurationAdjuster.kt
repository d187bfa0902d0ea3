package com.almworks.structure.gantt.estimate

import java.time.Duration

/**
 * Brings a duration to one that the estimate's field can hold (its precision and smallest value); by default the
 * field holds any duration as it is.
 */
interface DurationAdjuster {
    /**
     * By default null and every duration come back unchanged.
     */
    fun adjustDuration(duration: Duration?): Duration? = duration
}
