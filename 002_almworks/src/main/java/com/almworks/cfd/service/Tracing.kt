/*
 * Writes diagnostic dumps of forecast inputs and intermediate results into a CalculationTracer, as
 * nested subsections, log lines and table rows. Each function takes a tracer plus one piece of
 * data: delivery scope, epic maps, request parameters, team adjustments, flows, intervals,
 * throughput, completion times or a chart series. Several functions first group stories by epic or
 * team, and some hand a subsection's body to a helper object built from the same data and invoked
 * with the nested tracer. No state is kept between calls, and rows come out in the iteration order
 * of the given maps and collections.
 */
package com.almworks.cfd.service

import com.almworks.cfd.rest.data.RestSimulationParameters
import com.almworks.cfd.util.CalculationTracer
import com.almworks.jira.structure.api.item.ItemIdentity
import java.util.concurrent.TimeUnit

fun dumpDeliveryScope(it: CalculationTracer, deliveryScope: DeliveryScope) {
    it.subsection("Delivery Scope") { t ->
        val stories = deliveryScope.stories.groupBy { it.epicId }
        t.subsection("Groomed Epics:%d", deliveryScope.groomedEpics.size) {
            TracingDumpDeliveryScopeClosure1x1(deliveryScope, stories).invoke(it)
        }
        t.subsection("Todo Epics:%d", deliveryScope.todoEpics.size) {
            TracingDumpDeliveryScopeClosure1x2(deliveryScope, stories).invoke(it)
        }
        t.subsection("Done Epics:%d", deliveryScope.doneEpics.size) {
            TracingDumpDeliveryScopeClosure1x3(deliveryScope, stories).invoke(it)
        }
    }
}

fun dumpEpics(it: CalculationTracer, epics: Collection<Epic>, stories: Map<ItemIdentity, Collection<Story>>) {
    for (e in epics) {
        // The story count in the heading is read from the epic itself, while the rows below come
        // from the grouped map, so the two figures come from different sources.
        it.subsection("Epic %s team:%s state:%s #stories:%d", e.friendlyId, e.teamId, e.state, e.stories.size) {
            // An epic with no entry in the map passes null, which makes dumpStories print nothing.
            dumpStories(stories[e.id], it)
        }
    }
}

fun dumpStories(stories: Collection<Story>?, it: CalculationTracer) {
    // Null and empty input both print nothing, not even the header row, and flush is reached only
    // after rows were written.
    if (stories != null && stories.isNotEmpty()) {
        it.tableRow("Story", "Team", "Appeared", "In Progress", "Done")
        for (s in stories) {
            it.tableRow(s.friendlyId, s.teamId, it.timestamp(s.whenAppeared), it.timestamp(s.whenWorkStarted),
                    it.timestamp(s.whenCompleted))
        }
        it.flush()
    }

}

fun dumpEpicMap(it: CalculationTracer, epicMap: Map<IssueState, Collection<Epic>>, stories: Collection<Story>) {
    val storiesMap = stories.groupBy { it.epicId }
    // The total adds up the collection sizes of every state, so an epic listed under two states is
    // counted twice.
    it.log("Total Epics: %d", epicMap.asSequence().sumBy { it.value.size })
    for ((state, epics) in epicMap) {
        it.subsection("State:%s", state) {
            dumpEpics(it, epics, storiesMap)
        }
    }
    // stories that belong to no epic
    it.subsection("Abandoned stories") {
        // The lookup is null when every story has an epic, and then the section stays empty.
        dumpStories(storiesMap[null], it)
    }
}

fun dumpInputParameters(it: CalculationTracer, request: RestSimulationParameters) {
    it.subsection("parameters") {
        it.log("scope structure: " + request.scopeStructureId)
        it.log("training structure: " + request.trainingStructureId)
        // When config is null, the safe call makes this line print the text null rather than
        // failing.
        it.log("training days: " + request.config?.trainingPeriod)
        it.log("simulations: " + request.simulations)
        it.log("ignore threshold: " + request.ignoreThreshold)
        it.subsection("attributes") { TracingDumpInputParametersClosure1x1(request).invoke(it) }
        it.subsection("attributes") { TracingDumpInputParametersClosure1x2(request).invoke(it) }
    }
}

fun dumpTeamAdjustments(it: CalculationTracer, adjustments: Map<String, TeamAdjustment>) {
    // An empty map yields a single log line instead of a table holding only its header.
    if (adjustments.isEmpty()) {
        it.log("No team adjustments")
    } else {
        it.subsection("Adjustments for teams: ") { t ->
            t.tableRow("Team", "Throughput", "Scope")

            adjustments.forEach { (teamId, teamAdjustments) ->
                t.tableRow(teamId, "${teamAdjustments.throughput}%", "${teamAdjustments.predictedStories}%")
            }
        }
    }
}

fun dumpTeamFlows(name: String, t: CalculationTracer, flows: Map<String, DiffFlowModel<IssueState>>) {
    t.subsection(name) {
        for ((team, dfm) in flows) {
            it.subsection("Team:%s", team) {
                TracingDumpTeamFlowsClosure1x1x1(dfm).invoke(it)
            }
        }
    }
}

fun dumpTeamAverageStories(t: CalculationTracer, averageStoriesPerEpic: Map<String, Int>) {
    t.subsection("Average Stories Per Epic") {
        it.tableRow("Team", "Average # Stories")
        it.table(averageStoriesPerEpic)
    }
}

fun dumpTeamIntervals(name: String, v: Map<String, List<Long>>, t: CalculationTracer) {
    t.subsection(name) {
        // Only the number of intervals per team is printed, so a team with [10, 20, 30] shows 3.
        it.table(v.mapValues { it.value.size })
    }
}

fun dumpTeamAverageThroughput(name: String, v: Map<String, Double?>, t: CalculationTracer) {
    t.subsection(name) {
        it.tableRow("Team", "Average Interval", "Throughput")
        // The loop variable v shadows the map parameter v inside the loop body.
        for ((k, v) in v) {
            // Weekly throughput is formatted to one decimal place, so 2.345 prints as 2.3.
            it.tableRow(k, it.hours(v), "%.1f".format(getWeeklyThroughput(v)))
        }
    }
}

fun dumpTeamStories(name: String, stories: Collection<Story>, t: CalculationTracer) {
    // The stories are grouped by team and passed on to the map-based overload.
    dumpTeamStories(name, stories.groupBy { it.teamId }, t)
}

fun dumpTeamStories(name: String, stories: Map<String, Collection<Story>>, t: CalculationTracer) {
    t.subsection(name) {
        for ((teamId, teamStories) in stories) {
            t.subsection("Team: %s, Stories: %d", teamId, teamStories.size) {
                TracingDumpTeamStoriesClosure2x1x1(teamStories).invoke(it)
            }
        }
    }
}

fun dumpCompletionIntervals(completionIntervals: List<Int>, deviation: Int, now: Long, tracer: CalculationTracer) {
    var time = now
    tracer.subsection("Completion intervals (deviation +/- %s)", tracer.hours(deviation.toDouble())) { t ->
        t.tableRow("Delta", "Timestamp")
        completionIntervals.forEach {
            // Intervals are in seconds and accumulate from now. For example, with now = 0 and
            // intervals [3600, 7200], the timestamps are 3,600,000 and 10,800,000 ms, while each
            // row's delta shows only its own interval.
            time += TimeUnit.SECONDS.toMillis(it.toLong())
            t.tableRow("+" + t.hours(it.toDouble()), t.timestamp(time))
        }
    }
}

fun dumpChart(name: String, series: FlowSeries<IssueState>, t: CalculationTracer) {
    t.subsection(name) {
        t.tableRow("Timestamp", "Todo", "In Progress", "Done")
        // Each present state list is indexed by the time point position, so every list must be at
        // least as long as timePoints.
        for (i in 0 until series.timePoints.size) {
            // a state without a series gets an empty cell
            t.tableRow(t.timestamp(series.timePoints[i] as Long),
                    series.series[IssueState.TODO]?.let { list -> list[i].toInt() } ?: "",
                    series.series[IssueState.IN_PROGRESS]?.let { list -> list[i].toInt() } ?: "",
                    series.series[IssueState.DONE]?.let { list -> list[i].toInt() } ?: "")
        }
    }
}
