/*
 * Estimates a completion date by Monte Carlo sampling. Each run draws one throughput sample per
 * story and adds their sum, as seconds, to the last completion date. simulate returns the mean and
 * standard deviation of those dates in epoch milliseconds.
 */
package com.almworks.cfd.service

import java.time.Duration
import java.time.Instant

import org.apache.commons.math3.distribution.IntegerDistribution
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation
import org.slf4j.LoggerFactory

class TeamCompletionSimulator(private val throughputDistribution: IntegerDistribution) {

    private val logger = LoggerFactory.getLogger(TeamCompletionSimulator::class.java)

    fun simulate(lastCompletionDate: Instant, stories: Int, simulations: Int): SimulatedDate {
        // The simulations count sets how many independent runs are made, and the runs execute on a
        // parallel stream.
        val instants1 = (1..simulations).toList().parallelStream()
                .mapToLong { computeOne(lastCompletionDate, stories).toEpochMilli() }
                .asDoubleStream().toArray()
        val average = instants1.average()
        val deviation = StandardDeviation().evaluate(instants1, average).toLong()
        return SimulatedDate(average.toLong(), deviation)
    }

    private fun computeOne(lastCompletionDate: Instant, stories: Int): Instant {
        // With zero stories each run returns the input date and logs a warning.
        if (stories == 0) {
            logger.warn("No stories to sample")
            return lastCompletionDate
        }

        // Samples are read as seconds, so three stories sampling 10, 20 and 30 move the date 60
        // seconds later.
        val throughputs = throughputDistribution.sample(stories)
        return lastCompletionDate.plus(Duration.ofSeconds(throughputs.sum().toLong()))
    }

}
