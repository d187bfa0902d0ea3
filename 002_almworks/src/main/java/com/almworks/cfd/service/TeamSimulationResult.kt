/*
 * Holds one team's forecast: story counts with raw values and adjustments, simulated intervals,
 * throughput figures and status flags.
 */
package com.almworks.cfd.service

data class TeamSimulationResult(
        val existingStories: Int,
        val predictedStories: Int,
        val predictedStoriesRaw: Int,
        val predictedStoriesAdjustment: Int,
        val completionIntervals: List<Int>?,
        val totalDurationDeviation: Int?,
        val throughput: Double?,
        val throughputRaw: Double?,
        val throughputAdjustment: Int,
        val error: Boolean,
        val ignore: Boolean
) {
    /**
     * True when either adjustment field is nonzero.
     */
    val isAdjusted get() = throughputAdjustment != 0 || predictedStoriesAdjustment != 0
}
