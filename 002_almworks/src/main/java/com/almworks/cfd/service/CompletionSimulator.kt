/*
 * Turns a delivery scope into per-team completion forecasts in two passes. The first pass fetches
 * the scope's stories once and counts each team's non-completed stories, splitting them into
 * existing and predicted counts; teams that do not participate are recorded as null. The second
 * pass derives a small-team cutoff from a percentage of all estimated stories. It then builds one
 * TeamSimulationResult per team: an empty one for non-participants, one without throughput for
 * teams at or below the cutoff, and otherwise one with completion intervals simulated from the
 * throughput model's distribution. Both maps are LinkedHashMaps, so results keep the order of
 * scope.teams.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.tracer
import com.almworks.cfd.util.traceCalculation
import org.slf4j.LoggerFactory

// generating completion dates
class CompletionSimulator(
    private val scopeModel: ScopeModel,
    private val throughputModel: ThroughputModel
) {

    fun simulateCompletion(scope: DeliveryScope, params: SimulationParameters): Map<String, TeamSimulationResult> {
        val scopeStories = scopeModel.getStories(scope, params)
        val numberOfStories = LinkedHashMap<String, Triple<Int, Int, Int>?>() // existing stories, predicted, raw (un randomized)
        for (team in scope.teams) {
            val t = tracer("> Simulation scope for team %s", team)
            val participatingTeam = scopeStories.isParticipatingTeam(team)
            if (!participatingTeam) {
                numberOfStories[team] = null
                continue
            }
            val storiesByTeams = scopeStories.stories
            val teamStories = storiesByTeams[team] ?: emptyList()
            val nonCompleted = teamStories.filter { it.whenCompleted == null }
            traceCalculation(t) {
                dumpStories(nonCompleted, t.subtracer("Non-completed stories"))
            }
            val predictedStatistics = scopeStories.predictedStatistics[team] ?: TeamPredictedStatistics.ZERO
            // Subtracts predicted stories from the non-completed count, so 12 non-completed with 5
            // predicted gives 7 existing.
            val existingStories = nonCompleted.size - predictedStatistics.predictedStories
            traceCalculation(t) {
                t.log("Total non-completed stories: %d, existing stories: %d, predicted stories: %d",
                    nonCompleted.size, existingStories, predictedStatistics.predictedStories)
            }
            numberOfStories[team] = Triple(existingStories, predictedStatistics.predictedStories, predictedStatistics.predictedStoriesRaw)
        }
        // Non-participating teams have a null triple and count as 0 toward the total.
        val numberOfEstimatedTasksInTeams = numberOfStories.mapValues { (_, s) -> (s?.first ?: 0) + (s?.second ?: 0)}
        val totalEstimatedTasksInTeams = numberOfEstimatedTasksInTeams.values.sum()
        val teamThresholdPercent = params.ignoreThreshold
        // Integer division truncates, so 150 stories at 5 percent gives 7, but 10 stories at 5
        // percent gives 0.
        val thresholdTasks = totalEstimatedTasksInTeams * teamThresholdPercent / 100
        // A cutoff of 0 switches the small-team filter off, so small scopes never drop teams.
        val removeTeamsFilter = thresholdTasks > 0
        val result = LinkedHashMap<String, TeamSimulationResult>()
        for ((team, storiesCount) in numberOfStories) {
            val t = tracer("> Simulation for team %s" , team)
            val throughput = throughputModel.getThroughput(team)
            val rawThroughput = throughputModel.getThroughputRaw(team)
            val throughputUnknown = throughput == null
            val adjustment = params.adjustments[team]?.throughput ?: 0
            val predictedAdjustment = params.adjustments[team]?.predictedStories ?: 0
            val tssr: TeamSimulationResult
            if (storiesCount == null) {
                // not a participant
                tssr = TeamSimulationResult(0, 0, 0, predictedAdjustment, null, null, throughput, rawThroughput, adjustment, throughputUnknown, removeTeamsFilter)
            } else {
                // participant
                val existing = storiesCount.first
                val predicted = storiesCount.second
                val predictedRaw = storiesCount.third
                // A team whose existing plus predicted count is at or below the cutoff gets no
                // intervals and null throughput, with throughputUnknown false and the filtered
                // flag true.
                if (removeTeamsFilter && existing + predicted <= thresholdTasks) {
                    tssr = TeamSimulationResult(existing, predicted, predictedRaw, predictedAdjustment, null, null,
                        null, null, adjustment, false, true)
                } else {
                    val totalStories = existing + predicted
                    val distribution = throughputModel.getDistribution(team)
                    tssr = try {
                        // With no distribution, the result keeps the throughput values but carries
                        // null intervals and deviation.
                        if (distribution != null) {
                            val countSimulatedCompletions = TeamPerStoryCompletionSimulator(distribution).simulate(totalStories, params.simulations)
                            val (completionIntervals, deviation) = countSimulatedCompletions
                            traceCalculation(t) { dumpCompletionIntervals(completionIntervals, deviation, params.now.toEpochMilli(), t) }
                            TeamSimulationResult(existing, predicted, predictedRaw, predictedAdjustment, completionIntervals, deviation,
                                throughput, rawThroughput, adjustment, throughputUnknown, false)
                        } else TeamSimulationResult(existing, predicted, predictedRaw, predictedAdjustment, null, null,
                            throughput, rawThroughput, adjustment, throughputUnknown, false)
                    } catch (e: Exception) {
                        // Any exception from the simulation is logged and traced instead of
                        // rethrown, and the team's result is marked with throughput unknown.
                        log.warn("Cannot calculate simulated completion dates for team " + team, e)
                        traceCalculation(t) { t.log("error calculating completion dates: %s", e.toString()) }
                        TeamSimulationResult(existing, predicted, predictedRaw, predictedAdjustment, null, null,
                            throughput, rawThroughput, adjustment, true, false)
                    }
                }
            }
            result.put(team, tssr)
        }
        return result
    }

    companion object {
        private val log = LoggerFactory.getLogger(CompletionSimulator::class.java)
    }
}
