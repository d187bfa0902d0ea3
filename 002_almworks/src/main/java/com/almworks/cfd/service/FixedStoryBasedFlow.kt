package com.almworks.cfd.service

import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * returns DiffFlowModel where each story is added or removed at exactly one moment in time,
 * so at any remaining point within each backlog CFD is non-decreasing
 */
fun calculateTeamFlows(
  scope: DeliveryScope,
  ignoredTeams: Set<String>
): Map<String, DiffFlowModel<IssueState>> {
  val r = HashMap<String, DiffFlowModelBuilder<IssueState>>()
  for (story in scope.stories) {
    // Ignored teams still keep their completed stories; only unfinished ones are skipped.
    if (ignoredTeams.contains(story.teamId) && story.whenCompleted == null) {
      continue
    }

    val builder = r.getOrPut(story.teamId) { DiffFlowModelBuilder() }
    builder.addOneItem(storyFlow(story))
  }

  val emptyBuilder = DiffFlowModelBuilder<IssueState>()
  // Teams with no stories share one empty builder, so each such team maps to an empty model.
  scope.teams.forEach { r.putIfAbsent(it, emptyBuilder) }

  return r.mapValues { (_, builder) -> builder.build() }
}

/**
 * Continues each team's flow with its simulated completion: the stories the simulation counts beyond the open ones
 * of the flow (the predicted stories) appear in "todo" at [SimulationParameters.now], then one open story ("in progress"
 * first) is done after each of the team's completion intervals (seconds, cumulative from now).
 * A team without completion intervals keeps its flow as is.
 */
fun addSimulatedFlow(
  teamFlows: Map<String, DiffFlowModel<IssueState>>,
  results: Map<String, TeamSimulationResult>,
  params: SimulationParameters
): Map<String, DiffFlowModel<IssueState>> = teamFlows.mapValues { (team, flow) ->
  val intervals = results[team]?.completionIntervals ?: return@mapValues flow
  var time = params.now.toEpochMilli()
  val open = toFlowSeries(flow).getStateAt(time)
  var inProgress = open[IssueState.IN_PROGRESS] ?: 0
  var todo = open[IssueState.TODO] ?: 0
  val builder = DiffFlowModelBuilder(flow)
  val predicted = intervals.size - inProgress - todo
  if (predicted > 0) {
    builder.addOneEvent(time, IssueState.TODO to predicted)
    todo += predicted
  }
  for (interval in intervals) {
    time += TimeUnit.SECONDS.toMillis(interval.toLong())
    val from = if (inProgress > 0) IssueState.IN_PROGRESS.also { inProgress-- } else IssueState.TODO.also { todo-- }
    builder.addOneEvent(time, from to -1, IssueState.DONE to 1)
  }
  builder.build()
}

fun storyFlow(story: Story): List<Pair<IssueState, Long>> {
  val data = ArrayList<Pair<IssueState, Long>>()
  // A missing timestamp becomes 0, and 0 later means absent.
  val whenAppeared = story.whenAppeared?.toEpochMilli() ?: 0L
  val whenWorkStarted = story.whenWorkStarted?.toEpochMilli() ?: 0L
  val whenCompleted = story.whenCompleted?.toEpochMilli() ?: 0L
  if (whenCompleted > 0) {
    data += IssueState.DONE to whenCompleted
  }
  if (whenAppeared > 0 && (whenAppeared < whenCompleted || whenCompleted <= 0)) {
    data += IssueState.TODO to whenAppeared
  }
  if (whenWorkStarted > 0 && (whenWorkStarted > whenAppeared || whenAppeared <= 0) && (whenWorkStarted < whenCompleted || whenCompleted <= 0)) {
    data += IssueState.IN_PROGRESS to whenWorkStarted
  }
  return data
}

/**
 * Returns "true" when, from the last time point not after [now] onwards, there are no "todo" or "in progress"
 * items and no newly done items, and some items were done at that point or present before it.
 */
fun isCompletedAt(flowSeries: FlowSeries<IssueState>, now: Instant): Boolean {
  val totalPoints = flowSeries.timePoints.size
  if (totalPoints == 0) {
    return false
  }
  val found = flowSeries.timePoints.indexOfFirst { it > now.toEpochMilli() }
  // No point after now means all points are at or before it, so the last point is used.
  val idx = if (found >= 0) found else totalPoints
  val startingIndex = max(0, idx - 1)
  val todo = flowSeries.completedSeries(totalPoints, IssueState.TODO)
  val inProgress = flowSeries.completedSeries(totalPoints, IssueState.IN_PROGRESS)
  val done = flowSeries.completedSeries(totalPoints, IssueState.DONE)
  val doneAmount = done[startingIndex]
  var prevDone = doneAmount
  for (i in startingIndex until totalPoints) {
    // Any open item or growth in done from the starting point onward means work is not finished.
    if (todo[i] > 0 || inProgress[i] > 0 || done[i] > prevDone) {
      return false
    }
    prevDone = done[i]
  }
  if (doneAmount > 0) {
    return true;
  }
  // Nothing done at the start: fall back to whether any items existed earlier.
  for (i in 0 until startingIndex) {
    if (todo[i] > 0 || inProgress[i] > 0 || done[i] > 0) {
      return true;
    }
  }
  return false
}

// series of the given state, or all zeros when the state is absent
private fun FlowSeries<IssueState>.completedSeries(totalPoints: Int, state: IssueState): List<Int> {
  val series = this.series

  val doneSeries = series[state] ?: return List(totalPoints) { 0 }
  return doneSeries
}
