/*
 * Per-team throughput and predicted-story counts, built from a REST payload where any missing
 * value becomes zero.
 */
package com.almworks.cfd.service

import com.almworks.cfd.rest.data.RestAdjustment

data class TeamAdjustment(
    val throughput: Int,
    val predictedStories: Int,
) {
    companion object {
        fun from(rest: RestAdjustment): TeamAdjustment {
            val throughput = rest.throughput ?: 0
            val predictedStories = rest.predictedStories ?: 0
            return TeamAdjustment(throughput, predictedStories)
        }
    }
}
