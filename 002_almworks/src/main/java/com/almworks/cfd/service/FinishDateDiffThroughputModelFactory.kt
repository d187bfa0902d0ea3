/*
 * Builds a per-team throughput model from completed stories. For each team it takes the gaps
 * between consecutive story times in milliseconds, optionally limited to a recent training window,
 * and averages them. It then drops gaps more than three standard deviations above that average and
 * averages again. The returned ThroughputModel answers every query from these filtered averages,
 * applying the team's percentage adjustment where asked. It builds distributions lazily through
 * the DistributionCreator and caches them per team, while trace calls dump each intermediate
 * stage.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.trace
import com.almworks.cfd.util.traceCalculation
import java.time.temporal.ChronoUnit
import java.util.Optional
import java.util.WeakHashMap
import kotlin.math.max
import org.apache.commons.math3.distribution.IntegerDistribution
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation

class FinishDateDiffThroughputModelFactory(
    private val creator: DistributionCreator = GeometricDistributionCreator()
) {
    fun create(
        history: Collection<Story>, trainingDays: Int?, simulationParameters: SimulationParameters
    ): ThroughputModel {
        val intervalsPerTeam = history
            .groupBy { story -> story.teamId }
            .mapValues { (team, stories) -> getIntervals(stories, trainingDays, team, simulationParameters) }
            .trace { values, tracer ->
                dumpTeamIntervals("Throughput: # of Intervals (Initial)", values, tracer)
            }
        val averageThroughput = intervalsPerTeam
            .getAverageSeconds()
            .trace { values, tracer ->
                dumpTeamAverageThroughput("Throughput: Averages", values, tracer)
            }
        val teamToFilteredIntervals = intervalsPerTeam.mapValues { (team, intervals) ->
            val millis = intervals.map(Long::toDouble).toDoubleArray()
            val avgThroughputMillis = averageThroughput[team]
                ?.let { avgSeconds -> avgSeconds * 1000 }
                ?: return@mapValues intervals
            // The deviation is taken around the supplied mean, converted to milliseconds so it
            // matches the interval units.
            val std = StandardDeviation().evaluate(millis, avgThroughputMillis)
            // With no measurable spread, a threshold would equal the mean and discard valid gaps,
            // so the intervals are returned untouched.
            if (std == 0.0 || std.isNaN())
                return@mapValues intervals
            // Outliers beyond three standard deviations above the mean are dropped
            val filterOutThreshold = avgThroughputMillis + 3 * std
            fun Long.passFilter() = this <= filterOutThreshold
            intervals.filter { interval -> interval.passFilter() }
        }.trace { values, tracer -> dumpTeamIntervals("Throughput: # of Intervals (Filtered)", values, tracer) }
        val throughputFiltered = teamToFilteredIntervals
            .getAverageSeconds()
            .trace { values, tracer ->
                dumpTeamAverageThroughput("Throughput: Averages (Filtered)", values, tracer)
            }
        // Results are wrapped in Optional because computeIfAbsent stores nothing for a null
        // result, so a team without throughput is remembered as empty rather than recomputed.
        val distributionCache = WeakHashMap<String, Optional<IntegerDistribution>>()

        return object : ThroughputModel {
            override fun getDistribution(teamId: String): IntegerDistribution? {
                val adjustment = getAdjustment(simulationParameters, teamId)
                return distributionCache
                    .computeIfAbsent(teamId) { team ->
                        Optional.ofNullable(createDistribution(throughputFiltered, team, adjustment))
                    }
                    .orElse(null)
            }

            override fun getThroughput(teamId: String): Double? {
                return getThroughput(throughputFiltered, teamId, getAdjustment(simulationParameters, teamId))
            }

            override fun getThroughputRaw(teamId: String): Double? {
                // Raw throughput skips the team's adjustment but still returns null for a missing
                // or zero average.
                return getThroughput(throughputFiltered, teamId, null)
            }
        }
    }

    private fun getAdjustment(params: SimulationParameters, teamId: String): Int? {
        return params.adjustments[teamId]?.throughput
    }

    private fun createDistribution(
        averageThroughput: Map<String, Double?>,
        teamId: String,
        throughputAdjustment: Int?
    ): IntegerDistribution? {
        val throughput = getThroughput(averageThroughput, teamId, throughputAdjustment) ?: return null
        return creator.create(throughput)
    }

    private fun getThroughput(
        averageThroughput: Map<String, Double?>,
        teamId: String,
        throughputAdjustment: Int?
    ): Double? {
        // A zero average is treated like a missing one, so callers get null instead of a zero
        // throughput.
        val throughput = averageThroughput[teamId]
            ?.takeIf { average -> average != 0.0 }
            ?.let { average ->
                when {
                    // Any other adjustment scales the average interval by the percentage, for
                    // example an average of 10.0 with adjustment 25 gives 10.0 / 1.25 = 8.0, and
                    // -20 gives 10.0 / 0.8 = 12.5.
                    throughputAdjustment == null || throughputAdjustment == 0 -> average
                    else -> average / (1.0 + throughputAdjustment / 100.0)
                }
            }
            ?: return null
        return throughput
    }

    private fun getIntervals(
        stories: Collection<Story>, trainingDays: Int?, team: String, simulationParameters: SimulationParameters
    ): List<Long> {
        val sortedCompletedStories = stories
            .asSequence()
            .filter(FinishDateDiffThroughputModelFactoryGetIntervalsSortedCompletedStoriesClosure)
            .sortedWith(FinishDateDiffThroughputModelFactoryGetIntervalsInlinedSortedByClosure())
            .toList()
            .also {
                // Fewer than two stories give no gap; the return leaves getIntervals itself from
                // inside the also block.
                if (it.size < 2) {
                    traceCalculation(FinishDateDiffThroughputModelFactoryGetIntervalsClosure(team, it))
                    return emptyList()
                }
            }
        val filteredSortedCompletedStories =
            filterStoriesForSpecificNumberOfTrainingDays(
                sortedCompletedStories,
                trainingDays,
                team,
                simulationParameters
            )
        // n stories yield n-1 consecutive differences, for example times 0, 5000 and 12000 give
        // [5000, 7000].
        return (filteredSortedCompletedStories.indices.drop(1)).map { i ->
            filteredSortedCompletedStories[i].millis() -
                    filteredSortedCompletedStories[i - 1].millis()
        }
    }

    private fun filterStoriesForSpecificNumberOfTrainingDays(
        stories: List<Story>,
        trainingDays: Int?,
        team: String,
        simulationParameters: SimulationParameters
    ): List<Story> {
        // The window is skipped when no positive number of training days is given.
        if (trainingDays == null || trainingDays <= 0)
            return stories

        // Lists of under three stories are kept whole.
        if (stories.size < 3)
            return stories

        val zoneId = simulationParameters.timeZone.toZoneId()
        val today = simulationParameters.now.atZone(zoneId)
        // The cutoff is midnight, in the configured zone, of the day trainingDays before the
        // simulation time.
        val cutoffMillis = today
            .minusDays(trainingDays.toLong())
            .truncatedTo(ChronoUnit.DAYS)
            .toInstant()
            .toEpochMilli()
        fun Story.isEligible(): Boolean = millis() >= cutoffMillis
        val indexOfFirstEligibleStory = stories.indexOfFirst(Story::isEligible)
        // The story just before the cutoff is kept so the first interval starts inside the period
        val cutIndex = indexOfFirstEligibleStory.let { if (it < 0) stories.size else max(0, it - 1) }
        val lastStories = stories.subList(cutIndex, stories.size)
        traceCalculation(
            FinishDateDiffThroughputModelFactoryFilterStoriesForSpecificNumberOfTrainingDaysClosure(
                team, trainingDays, cutoffMillis, cutIndex, stories, lastStories
            )
        )
        return lastStories
    }
}
