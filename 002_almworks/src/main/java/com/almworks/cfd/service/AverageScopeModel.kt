/*
 * Builds the per-team story list for a delivery simulation. It combines the stories already in the
 * scope with generated placeholder stories for to-do epics. The number of stories to generate
 * comes from a per-team average of stories per epic, scaled by an optional percent adjustment.
 * Each team's total is spent epic by epic, and any remainder becomes stories with no epic. The
 * tracer gets a table that repeats the same allocation.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer
import com.almworks.cfd.util.trace
import com.almworks.cfd.util.traceCalculation
import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Instant
import kotlin.math.max
import kotlin.math.min

class AverageScopeModel(private val storyGenerator: StoryGenerator, internal val averageStoriesPerEpic: Map<String, Int>) : ScopeModel {
    override fun getStories(scope: DeliveryScope, simulationParameters: SimulationParameters): ScopeStories {
        val now = simulationParameters.now
        // Stories are keyed by epic id, and the group with a null epic id is the one read below as
        // abandoned stories.
        val stories = scope.stories.groupBy { it.epicId }
        val groomedStories = stories.take(scope.groomedEpics).trace(AverageScopeModelGetStoriesGroomedStoriesClosure)
        val nonCompleteStoriesFromDoneEpics = stories.take(scope.doneEpics).filter { it.whenCompleted == null }.trace(AverageScopeModelGetStoriesNonCompleteStoriesFromDoneEpicsClosure2)
        val abandonedStories = stories[null] ?: emptyList<Story>().trace(AverageScopeModelGetStoriesAbandonedStoriesClosure)
        val todoEpicsByTeam = scope.todoEpics.groupBy { it.teamId }
        val predictedStoriesByTeam = todoEpicsByTeam.map { (teamId, epics) ->
            val average = averageStoriesPerEpic[teamId]
            val adjustment = getAdjustment(simulationParameters, teamId)
            // The raw prediction sums each epic's shortfall against the team average: an average
            // of 5 with epics holding 3 and 7 stories gives 2 + 0 = 2.
            val predictedStoriesRaw = epics.map { getNumberOfGeneratedStories(average, it.stories.size) }.sum()
            // A negative percent adjustment could push the total below zero, so it is floored at
            // 0.
            val predictedStories = max(0, adjustPredictedStories(predictedStoriesRaw, adjustment))
            teamId to TeamPredictedStatistics(predictedStoriesRaw = predictedStoriesRaw, predictedStories = predictedStories)
        }.toMap()
        traceCalculation {
            dumpStoryGeneration(it, todoEpicsByTeam, predictedStoriesByTeam)
        }
        val todoStories = mutableListOf<Story>()
        todoEpicsByTeam.forEach { (teamId, epics) ->
            var toGenerateTotal = predictedStoriesByTeam[teamId]?.predictedStories ?: 0
            val average = averageStoriesPerEpic[teamId]
            epics.forEach { epic ->
                stories[epic.id]?.let { todoStories.addAll(it) }
                // Each epic takes at most its own shortfall. With a budget of 6 (raw 5 at +20%)
                // and shortfalls of 3 and 2, the epics get 3 and 2, leaving 1.
                val canGenerate = min(toGenerateTotal, getNumberOfGeneratedStories(average, epic.stories.size))
                if (canGenerate > 0) {
                    todoStories.addAll(generateStories(canGenerate, epic.id, teamId, now))
                }
                toGenerateTotal -= canGenerate
            }
            // Stories left over after all epics are attached to no epic
            if (toGenerateTotal > 0) {
                todoStories.addAll(generateStories(toGenerateTotal, ItemIdentity.ITEM_ZERO, teamId, now))
            }
        }
        val allStories = groomedStories + nonCompleteStoriesFromDoneEpics + todoStories + abandonedStories
        val allStoriesByTeam = allStories.groupBy { it.teamId }.trace(AverageScopeModelGetStoriesAllStoriesByTeamClosure2)
        return ScopeStories(allStoriesByTeam, predictedStoriesByTeam)
    }

    /**
     * This is null when the team has no adjustment, and adjustPredictedStories treats that as no
     * change.
     */
    private fun getAdjustment(params: SimulationParameters, teamId: String) = params.adjustments[teamId]?.predictedStories

    /**
     * A team with no average generates nothing, and an epic already at or above the average also
     * gets zero.
     */
    internal fun getNumberOfGeneratedStories(average: Int?, stories: Int): Int {
        if (average == null) return 0
        return max(0, average - stories)
    }

    /**
     * Every generated story is stamped with the simulation's current time as the moment it
     * appeared.
     */
    private fun generateStories(n: Int, epicId: ItemIdentity, teamId: String, whenAppeared: Instant): Collection<Story> =
            (1..n).map { storyGenerator.generate(epicId, teamId, whenAppeared) }

    private fun dumpStoryGeneration(t: CalculationTracer, todoEpicsByTeam: Map<String, Collection<Epic>>, totals: Map<String, TeamPredictedStatistics>) {
        val generation = AverageScopeModelDumpStoryGenerationClosure(todoEpicsByTeam, totals, this)
        t.subsection("Generating Stories") { generation(it) }
    }

    companion object {
        /**
         * Gives the rounded mean story count per team: epics with 2 and 3 stories average 2.5,
         * which rounds to 3.
         */
        fun averagesFromHistory(history: Collection<Epic>) =
            history.asSequence().groupBy { it.teamId }.mapValues { (_, epics) -> Math.round(epics.asSequence().map { it.stories.size }.average()).toInt() }

        /**
         * toInt truncates the result: raw 7 at +20% gives 8.4, which becomes 8, and raw 10 at -50%
         * gives 5.
         */
        fun adjustPredictedStories(predictedStoriesRaw: Int, percent: Int?) =
            if (percent == null || percent == 0)
                predictedStoriesRaw
            else
                (predictedStoriesRaw * (1 + percent / 100.0)).toInt()

    }
}
