/*
 * Handles the POST request that builds a predictive cumulative flow diagram (CFD) for a delivery
 * scope, overall and per team. simulateCFD validates the request, loads the delivery scope and
 * simulates each team's completion. It turns past and simulated team flows into date-labelled
 * charts and per-team statistics, and the overall completion is the latest team completion. Teams
 * the simulation flags as ignored are merged into one "Other" entry, in the flows and the results
 * alike, so every chart key has a matching result. Tracing calls record each stage, and the
 * collected trace comes back with the result.
 */
package com.almworks.cfd.rest

import com.almworks.cfd.rest.data.RestCFD
import com.almworks.cfd.rest.data.RestSimulatedDate
import com.almworks.cfd.rest.data.RestSimulationCFDResult
import com.almworks.cfd.rest.data.RestSimulationParameters
import com.almworks.cfd.rest.data.RestTeamStats
import com.almworks.cfd.service.DiffFlowModel
import com.almworks.cfd.service.FlowSeries
import com.almworks.cfd.service.IssueState
import com.almworks.cfd.service.SimulationParameters
import com.almworks.cfd.service.StructureAgileHierarchyConfig
import com.almworks.cfd.service.TeamCompletionService
import com.almworks.cfd.service.TeamSimulationResult
import com.almworks.cfd.service.addSimulatedFlow
import com.almworks.cfd.service.calculateTeamFlows
import com.almworks.cfd.service.cutoffLongLead
import com.almworks.cfd.service.cutoffLongLeadBasedOnOverallSeries
import com.almworks.cfd.service.dumpInputParameters
import com.almworks.cfd.service.dumpTeamAdjustments
import com.almworks.cfd.service.getWeeklyThroughput
import com.almworks.cfd.service.isCompletedAt
import com.almworks.cfd.service.joinFlows
import com.almworks.cfd.service.toFlowSeries
import com.almworks.cfd.util.calculationTrace
import com.almworks.cfd.util.isCfdEnabled
import com.almworks.cfd.util.traceCalculation
import com.almworks.cfd.util.withCalculationTracer
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.commons.rest.ErrorResponseException
import com.almworks.structure.commons.rest.InvalidDataException
import com.atlassian.jira.timezone.TimeZoneManager
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

// Replaces the flows of the given teams with a single joined "Other" flow.
private fun Map<String, DiffFlowModel<IssueState>>.combinedFlows(teams: Set<String>): Map<String, DiffFlowModel<IssueState>> {
    // Team ids with no flow in the map are skipped, and any existing "Other" entry is overwritten;
    // e.g. {A, B, C} with teams {A, B} gives {C, Other = join(A, B)}.
    val destination = teams.mapNotNull { this.get(it) }
    val combined = joinFlows(destination)
    return this.minus(teams) + mapOf("Other" to combined)
}

// Replaces the results of the given teams with a single summed "Other" result.
private fun Map<String, TeamSimulationResult>.combineAndIgnoreResults(teams: Set<String>): Map<String, TeamSimulationResult> {
    // Only the story counts are summed, and every other field gets a fixed zero, null or flag
    // value; e.g. A (3 existing, 5 predicted) and B (2, 4) give 5 existing and 9 predicted.
    val combined = teams.asSequence().mapNotNull { this[it] }.reduce { one, two ->
        TeamSimulationResult(one.existingStories + two.existingStories, one.predictedStories + two.predictedStories,
            one.predictedStoriesRaw + two.predictedStoriesRaw, 0, null, null, null, null, 0, false, true)
    }

    return this.minus(teams) + mapOf("Other" to combined)
}

/**
 * Converts a flow series into the REST chart shape, keeping timestamps and series in the same
 * order.
 */
fun toRestCFD(flowSeries: FlowSeries<IssueState>, simulationParameters: SimulationParameters): RestCFD {
    val r = RestCFD()
    r.timestamps = flowSeries.timePoints
    // Series keys become the lowercase names from seriesName.
    r.series = flowSeries.series.mapKeys { seriesName(it.key) }
    // Each epoch-millisecond timestamp is rendered as a local date in the simulation time zone,
    // one name per timestamp; e.g. 0 in UTC gives "1970-01-01".
    r.dateNames = r.timestamps.map {
        Instant.ofEpochMilli(it).atZone(simulationParameters.timeZone.toZoneId()).format(DateTimeFormatter.ISO_LOCAL_DATE)
    }
    return r
}

/**
 * The when expression covers every IssueState value, so adding a state without a name here fails
 * to compile.
 */
fun seriesName(state: IssueState): String = when (state) {
    IssueState.TODO -> "todo"
    IssueState.IN_PROGRESS -> "inProgress"
    IssueState.DONE -> "done"
}

/**
 * JSON endpoint under /simulation; timezoneManager is internal so the simulation parameters object
 * can read the user's time zone.
 */
@Path("/simulation")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
class SimulationResource(
        helper: StructurePluginHelper,
        private val teamCompletionService: TeamCompletionService<StructureAgileHierarchyConfig>,
        internal val timezoneManager: TimeZoneManager) : AbstractResource(helper) {

    @POST
    @Path("/cfd")
    fun simulateCFD(request: RestSimulationParameters): RestSimulationCFDResult {
        // The feature check runs before any validation, so a disabled feature answers 403 even for
        // an incomplete request.
        if (!isCfdEnabled()) throw ErrorResponseException(Response.Status.FORBIDDEN, StructureUtil.getTextInCurrentUserLocale("s.cfd.error.notEnabled"))
        val scopeStructureId = request.scopeStructureId ?: throw InvalidDataException("scope structure not defined")
        val trainingStructureId = request.trainingStructureId ?: throw InvalidDataException("training structure not defined")
        val requestConfig = request.config ?: throw InvalidDataException("simulation configuration not defined")
        if (requestConfig.estimationIssueTypes == null) throw InvalidDataException("no estimation issue types")
        if (requestConfig.scopeIssueTypes == null) throw InvalidDataException("no scope issue types")

        // A missing threshold falls back to 0.
        val ignoreThreshold = request.ignoreThreshold ?: 0
        return withCalculationTracer {
            val user = myHelper.authenticationContext.loggedInUser
            // Fixes the current instant, time zone, simulation count and adjustments once, so
            // every later step uses the same values.
            val simulationParams = SimulationResourceSimulateCFDSimulationParamsClosure1x1(this, user, request, ignoreThreshold)

            traceCalculation {
                it.log("running PCFD calculation on %tc", simulationParams.now.toEpochMilli())
                it.log("user: %s", user?.key ?: "anonymous")
                it.log("time zone: %s", simulationParams.timeZone.id)
                dumpTeamAdjustments(it, simulationParams.adjustments)
                dumpInputParameters(it, request)
            }

            val r = RestSimulationCFDResult()
            val config = StructureAgileHierarchyConfig.fromRest(requestConfig)
            val deliveryHierarchy = teamCompletionService.getDeliveryHierarchy(scopeStructureId, config)
            r.deliveryTargetDate = parseDate(requestConfig.targetDate, simulationParams.timeZone)
            val delivery = teamCompletionService.loadDeliveryScope(scopeStructureId, deliveryHierarchy)
            // Declared var because it is replaced by the merged results when several teams are
            // ignored.
            var simulatedResult = teamCompletionService.simulateCompletion(delivery, trainingStructureId,
                    request.config?.trainingPeriod, simulationParams, config)

            // A team counts as ignored when the simulation marked its result with ignore.
            val ignoredTeams = simulatedResult.filter { it.value.ignore }.keys
            val teamFlows = calculateTeamFlows(delivery, ignoredTeams)
            traceCalculation(SimulationResourceSimulateCFDClosure1x2(teamFlows))
            // keep teams that have flow data or an adjusted simulation
            val simulatedTeamFlows = AtomicReference<Map<String, DiffFlowModel<IssueState>>?>(
                    addSimulatedFlow(teamFlows.filter { it.key !in ignoredTeams }, simulatedResult, simulationParams)
                    .filter { (teamId, flow) ->
                        val sim = simulatedResult[teamId]
                        // A team is kept if its flow has data or its simulation was adjusted;
                        // teams with neither are dropped from charts and stats.
                        !flow.series.isEmpty() || sim != null && sim.isAdjusted
                    })

            // Merging happens only with two or more ignored teams, so a single ignored team keeps
            // its own id.
            if (ignoredTeams.isNotEmpty() && ignoredTeams.size > 1) {
                traceCalculation(SimulationResourceSimulateCFDClosure1x3(ignoredTeams))
                simulatedTeamFlows.set(simulatedTeamFlows.get()!!.combinedFlows(ignoredTeams))
                simulatedResult = simulatedResult.combineAndIgnoreResults(ignoredTeams)
            }

            traceCalculation(SimulationResourceSimulateCFDClosure1x4(simulatedTeamFlows))

            // The overall chart is the join of the team flows left after filtering and merging.
            val overallFlow = joinFlows(simulatedTeamFlows.get()!!.values)
            val overallFlowSeries = cutoffLongLead(toFlowSeries(overallFlow))
            // Each team series is cut from the overall series' first time point, so team charts
            // line up with the overall chart; that point is null when the overall series is empty.
            val teamFlowSeries = simulatedTeamFlows.get()!!.mapValues { cutoffLongLeadBasedOnOverallSeries(toFlowSeries(it.value), overallFlowSeries.timePoints.firstOrNull()) }

            r.overallChart = toRestCFD(overallFlowSeries, simulationParams)
            r.teamCharts = teamFlowSeries.mapValues { toRestCFD(it.value, simulationParams) }

            traceCalculation(SimulationResourceSimulateCFDClosure1x6(overallFlowSeries, teamFlowSeries))

            // Stats are built per key of the simulated flows, so "Other" finds the combined result
            // created above.
            r.teamStats = simulatedTeamFlows.get()!!.mapValues { (team, diffFlow) ->
                val stats = RestTeamStats()
                val sim = simulatedResult[team]
                // Deviation is in seconds and is converted to milliseconds below; e.g. 3600
                // becomes 3,600,000.
                val deviation = sim?.totalDurationDeviation ?: 0

                stats.completed = teamFlowSeries[team]?.let { isCompletedAt(it, simulationParams.now) } ?: false
                stats.ignore = sim?.ignore ?: false
                // A missing result counts as an error, so a team with no result and not yet
                // completed gets the insufficient-data message instead of a date.
                val simulationSuccessful = stats.completed || (sim?.error ?: true).not()

                if (simulationSuccessful) {
                    // Completion uses the flow's last point and stays null when the flow has none.
                    stats.completion = diffFlow.lastPoint?.let { RestSimulatedDate.fromValues(it, TimeUnit.SECONDS.toMillis(deviation.toLong())) }
                } else {
                    stats.predictionProblem = StructureUtil.getTextInCurrentUserLocale("s.cfd.problem.insufficientData")
                }
                // Total stories are existing plus predicted stories, and null when the team has no
                // result.
                stats.totalStories = sim?.let { it.existingStories + it.predictedStories }
                stats.predictedStories = sim?.predictedStories
                stats.predictedStoriesRaw = sim?.predictedStoriesRaw
                stats.predictedStoriesAdjustment = sim?.predictedStoriesAdjustment
                stats.throughput = getWeeklyThroughput(sim?.throughput)
                stats.throughputRaw = getWeeklyThroughput(sim?.throughputRaw)
                stats.throughputAdjustment = sim?.throughputAdjustment
                stats
            }.filterValues { it != null }.toMap()

            // The delivery completes with the latest team; e.g. team means 10 and 20 pick the
            // completion with mean 20, and no team completions give null.
            r.completion = r.teamStats.values.filter { it.completion != null }.maxByOrNull { it.completion!!.mean }?.completion
            r.trace = calculationTrace
            return@withCalculationTracer r
        }
    }
}
