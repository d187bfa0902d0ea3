/*
 * Loads delivery hierarchies through the injected loader and turns them into either a delivery
 * scope or a per-team completion simulation. loadDeliveryScope gathers the team ids and groups the
 * epics by state. simulateCompletion loads a separate training structure and derives per-team
 * average stories per epic from its epics. It builds a throughput model from the training stories
 * and passes both to a CompletionSimulator. Tracing blocks only log intermediate data along the
 * way.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.trace
import com.almworks.cfd.util.traceCalculation

class TeamCompletionServiceImpl<C>(
    private val issueLoader: DeliveryHierarchyLoader<C>,
    private val distributionCreator: DistributionCreator = GeometricDistributionCreator()
) : TeamCompletionService<C> {

    override fun loadDeliveryScope(scopeStructureId: Long, hierarchy: DeliveryHierarchy): DeliveryScope {
        val plannedEpics = hierarchy.epics
        val historicalStories = hierarchy.stories
        // Teams are the union of ids from planned epics and historical stories, and the sorted set
        // drops duplicates, so epic teams B, A plus story team A give [A, B].
        val teams = (plannedEpics.map { it.teamId } + historicalStories.map { it.teamId })
            .toSortedSet().trace { v, t -> t.log("Teams: %s", v) }
        // Only states that have at least one epic become keys.
        val epicsMap = plannedEpics.groupBy { it.state }
        val scope = DeliveryScope(scopeStructureId, epicsMap, historicalStories, teams)
        traceCalculation { dumpDeliveryScope(it, scope) }
        return scope
    }

    override fun getDeliveryHierarchy(scopeStructureId: Long, config: C): DeliveryHierarchy {
        return issueLoader.loadIssues(scopeStructureId, config)
    }

    override fun simulateCompletion(deliveryScope: DeliveryScope, trainingStructureId: Long,
                                    trainingDays: Int?, simulationParameters: SimulationParameters, config: C): Map<String, TeamSimulationResult> {
        val simulator = createSimulator(deliveryScope, trainingStructureId, trainingDays, config, simulationParameters)
        return simulator.simulateCompletion(deliveryScope, simulationParameters)
    }

    private fun createSimulator(deliveryScope: DeliveryScope, trainingStructureId: Long,
                                trainingDays: Int?, config: C, simulationParameters: SimulationParameters): CompletionSimulator {
        // Training data comes from trainingStructureId, not the scope's structure, and is loaded
        // again on every simulateCompletion call.
        val training = issueLoader.loadIssues(trainingStructureId, config)
        val teamHistory = training.stories
        val plannedTrainingEpics = training.epics.groupBy { it.state }
        traceCalculation {
            it.subsection("Training Data From Structure [%s]", trainingStructureId.toString()) { tracer ->
                dumpEpicMap(tracer, plannedTrainingEpics, teamHistory)
            }
        }
        traceCalculation { it.log("Training Epics in the Scope: %d", training.epics.size) }
        traceCalculation { it.log("Total Training Stories: %d", teamHistory.size) }
        val averageStoriesPerEpic = AverageScopeModel.averagesFromHistory(training.epics)
        traceCalculation { dumpTeamAverageStories(it, averageStoriesPerEpic) }
        traceCalculation {
            // Scope teams with no training average are only logged here; the simulator is still
            // built.
            val noAverages = deliveryScope.teams - averageStoriesPerEpic.keys
            if (noAverages.isNotEmpty())
                it.log("!!! Teams without average stories per epic: %s", noAverages)
        }
        val scopeModel = AverageScopeModel(StoryGenerator(), averageStoriesPerEpic)
        // The throughput model sees only the training stories, and a null trainingDays is passed
        // through unchanged.
        val throughputModel = FinishDateDiffThroughputModelFactory(distributionCreator).create(teamHistory, trainingDays, simulationParameters)
        return CompletionSimulator(scopeModel, throughputModel)
    }
}
