package com.almworks.structure.gantt.attributes.progress

/**
 * Handles calculation of progress values for different row types.
 */
object ProgressCalculator {
    /**
     * Calculate leaf progress for a task.
     *
     * @param resolved Whether the task is resolved (100% progress if true)
     * @param actualWork The work value for the task
     * @param timeSpent The time spent on the task
     * @param remainingEstimateOnly Whether zero work should result in 100% instead of 0% for unresolved tasks
     *
     * @return Progress ratio (0.0 to 1.0+), or null if the ratio is not finite
     */
    fun calculateTaskProgress(
        resolved: Boolean,
        actualWork: Double,
        timeSpent: Double,
        remainingEstimateOnly: Boolean = false
    ): Double? {
        // Resolution wins over any work or time values, so a resolved task is complete even with
        // no estimate.
        if (resolved) {
            return 1.0 // 100% for resolved tasks
        }

        // For unresolved items with zero work estimate
        if (actualWork == 0.0) {
            // With a zero estimate, remaining-estimate-only mode treats the task as done,
            // otherwise as not started.
            return if (remainingEstimateOnly) 1.0 else 0.0
        }

        if (actualWork < 0) {
            return 0.0
        }

        // Progress can exceed 1.0; for example 6h spent on 4h of work gives 1.5.
        val progress = timeSpent / actualWork // Can be 0 if timeSpent is 0
        return if (progress.isInfinite() || progress.isNaN()) null else progress
    }
}
