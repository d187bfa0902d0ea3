package com.almworks.cfd.rest

import com.almworks.cfd.rest.data.RestCFD
import com.almworks.cfd.service.DiffFlowModel
import com.almworks.cfd.service.FlowSeries
import com.almworks.cfd.service.IssueState
import com.almworks.cfd.service.SimulationParameters
import com.almworks.cfd.service.TeamSimulationResult
import com.almworks.cfd.service.joinFlows
import java.time.Instant
import java.time.format.DateTimeFormatter

// Replaces the flows of the given teams with a single joined "Other" flow.
private fun Map<String, DiffFlowModel<IssueState>>.combinedFlows(teams: Set<String>): Map<String, DiffFlowModel<IssueState>> {
    // Teams absent from the map are skipped, so only flows that exist are joined.
    val destination = teams.mapNotNull { this.get(it) }
    val combined = joinFlows(destination)
    // An existing "Other" key is overwritten, because the right-hand map wins in the plus.
    return this.minus(teams) + mapOf("Other" to combined)
}

// Replaces the results of the given teams with a single summed "Other" result.
private fun Map<String, TeamSimulationResult>.combineAndIgnoreResults(teams: Set<String>): Map<String, TeamSimulationResult> {
    // reduce throws when none of the teams have results; with one match, that result is used
    // unchanged.
    val combined = teams.asSequence().mapNotNull { this[it] }.reduce { one, two ->
        TeamSimulationResult(one.existingStories + two.existingStories, one.predictedStories + two.predictedStories,
            one.predictedStoriesRaw + two.predictedStoriesRaw, 0, null, null, null, null, 0, false, true)
    }

    return this.minus(teams) + mapOf("Other" to combined)
}

fun toRestCFD(flowSeries: FlowSeries<IssueState>, simulationParameters: SimulationParameters): RestCFD {
    val r = RestCFD()
    r.timestamps = flowSeries.timePoints
    r.series = flowSeries.series.mapKeys { seriesName(it.key) }
    // Each epoch-millisecond timestamp becomes a local date in the user's zone, so two points on
    // the same day share a name.
    r.dateNames = r.timestamps.map {
        Instant.ofEpochMilli(it).atZone(simulationParameters.timeZone.toZoneId()).format(DateTimeFormatter.ISO_LOCAL_DATE)
    }
    return r
}

fun seriesName(state: IssueState): String = when (state) {
    IssueState.TODO -> "todo"
    IssueState.IN_PROGRESS -> "inProgress"
    IssueState.DONE -> "done"
}
