/*
 * Runs many trials in parallel; each draws one completion interval per story from the distribution
 * and sums them. Trials are sorted by total, and the median trial's intervals are returned with
 * the median absolute deviation of all totals.
 */
package com.almworks.cfd.service

import kotlin.math.abs
import kotlin.streams.toList

import org.apache.commons.math3.distribution.IntegerDistribution

class TeamPerStoryCompletionSimulator(private val throughputDistribution: IntegerDistribution) {

    fun simulate(stories: Int, simulations: Int): Pair<List<Int>, Int> {
        if (stories <= 0) return Pair(listOf(), 0)
        val parallel = simulations > 1
        assert(parallel)

        val sample = (1 .. simulations).toList().parallelStream()
                .map { sampleSimulation(stories) }
                .sorted { p1, p2 -> p1.first - p2.first }
                .toList()
        val medianDuration = sample[simulations / 2].first
        val medianSimulation = sample[simulations / 2].second

        // For example, totals 3, 5 and 9 give a median of 5, sorted differences of 0, 2 and 4, and
        // a deviation of 2.
        val diff = sample.map { abs(it.first - medianDuration) }.sorted()
        val durationDeviation = diff[simulations / 2]
        return Pair(medianSimulation.toList(), durationDeviation)
    }

    private fun sampleSimulation(stories: Int): Pair<Int, IntArray> {
        val iterationIntervals = throughputDistribution.sample(stories)
        return Pair(iterationIntervals.sum(), iterationIntervals)
    }
}
