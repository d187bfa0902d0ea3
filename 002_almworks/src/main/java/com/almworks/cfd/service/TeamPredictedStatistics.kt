package com.almworks.cfd.service

data class TeamPredictedStatistics (

        /**
         * Predicted stories as per throughput statistics.
         */
        val predictedStoriesRaw: Int,

        /**
         * Predicted stories with simulated probability adjustment.
         */
        val predictedStories: Int
) {
    companion object {
        /**
         * Both counts zero, for use when nothing is predicted.
         */
        val ZERO = TeamPredictedStatistics(0, 0)
    }
}
