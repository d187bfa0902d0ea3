package com.almworks.structure.gantt.estimate

import java.time.Duration
import java.util.Optional

/**
 * What an estimate provider read for a row: the estimate that schedules the bar, the same before the
 * provider's checks (negative, too long), the total work that progress is measured against, and the
 * story points when the field holds them.
 */
sealed class Estimates(
    val estimate: Optional<Duration>,
    val estimateUnsafe: Optional<Duration>,
    val progressEstimate: Optional<Duration>,
    val storyPoints: Double?
) {
    /**
     * Whether the estimate came from the host's time tracking.
     */
    abstract val isTimeTrackingUsed: Boolean

    /**
     * Returns a new object of the same kind with the other fields kept; the receiver is not
     * changed.
     */
    abstract fun withUnsafeEstimate(estimateUnsafe: Optional<Duration>): Estimates

    /**
     * From time tracking: the remaining (or original) estimate schedules the bar; progress is measured
     * against remaining plus time spent.
     */
    class TimeTracking private constructor(
        estimate: Optional<Duration>, estimateUnsafe: Optional<Duration>, progressEstimate: Optional<Duration>
    ) : Estimates(estimate, estimateUnsafe, progressEstimate, null) {
        /**
         * The checked and unchecked estimates start equal; withUnsafeEstimate is what sets them
         * apart.
         */
        constructor(estimate: Duration, progressEstimate: Duration) :
            this(Optional.of(estimate), Optional.of(estimate), Optional.of(progressEstimate))

        constructor(estimate: Duration) : this(estimate, estimate)

        /**
         * False for NONE and any value without an estimate, so an empty time-tracking result
         * doesn't count as using time tracking.
         */
        override val isTimeTrackingUsed: Boolean get() = estimate.isPresent

        override fun withUnsafeEstimate(estimateUnsafe: Optional<Duration>): Estimates =
            TimeTracking(estimate, estimateUnsafe, progressEstimate)

        companion object {
            // Exposed as a static field, so Java reads TimeTracking.NONE without going through
            // Companion.
            @JvmField
            val NONE = TimeTracking(Optional.empty(), Optional.empty(), Optional.empty())
        }
    }

    /**
     * From a custom field: the checked estimate both schedules the bar and measures progress.
     */
    class Custom(estimate: Optional<Duration>, estimateUnsafe: Optional<Duration>, storyPoints: Double?) :
        Estimates(estimate, estimateUnsafe, estimate, storyPoints) {

        /**
         * Always false, even when an estimate is present.
         */
        override val isTimeTrackingUsed: Boolean get() = false

        /**
         * The progress estimate follows the kept checked estimate, so only the unchecked value
         * changes.
         */
        override fun withUnsafeEstimate(estimateUnsafe: Optional<Duration>): Estimates =
            Custom(estimate, estimateUnsafe, storyPoints)

        companion object {
            @JvmField
            val NONE = Custom(Optional.empty(), Optional.empty(), null)
        }
    }
}
