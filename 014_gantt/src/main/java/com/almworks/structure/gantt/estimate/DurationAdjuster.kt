package com.almworks.structure.gantt.estimate

import java.time.Duration

/**
 * Brings a duration to one that the estimate's field can hold (its precision and smallest value).
 */
interface DurationAdjuster {
    fun adjustDuration(duration: Duration?): Duration?
}
