/*
 * Levels resource overallocation by repeatedly finding the next overallocated period among the
 * chosen resources, deciding which tasks in it keep their place and which are delayed, and
 * rescheduling only the affected part of the graph. levelGraph builds one LeveledTask per graph
 * identity, an OverallocationFinder and a LevelingDecisionChain, then loops: each pass asks the
 * finder for the next overallocation after the per-resource timestamps, runs levelingIteration on
 * it, and moves those timestamps forward from the result. levelingIteration retries with smaller
 * choices and rolls delays back through LevelingDelays.restorePreviousDelays when a reschedule
 * adds dependency conflicts or moves a winner. The loop stops on cancellation, when no
 * overallocation is left, or at the iteration limit, and returns the collected delays as a
 * LevelingChange.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.integers.LongArray
import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.ScheduledGraph
import com.almworks.structure.gantt.SchedulingConstraint
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.graph.Direction
import com.almworks.structure.gantt.graph.GanttGraph
import com.almworks.structure.gantt.graph.Group
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.info
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.resources.OverallocationPeriod
import com.almworks.structure.gantt.scheduling.ConflictType
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.scheduling.GraphScheduler
import com.almworks.structure.gantt.scheduling.SchedulingConflict
import com.almworks.structure.gantt.scheduling.TimeAxis
import com.almworks.structure.gantt.services.FreeSlackCalculator
import com.almworks.structure.gantt.services.GanttChartData
import com.almworks.structure.gantt.services.SlackCalculator
import com.almworks.structure.gantt.services.change.LevelingChange
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.util.Either
import com.almworks.structure.gantt.util.left
import com.almworks.structure.gantt.util.right
import com.google.common.collect.Maps
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

const val ALL_RESOURCES = "ALL"

/**
 * gantt supplies the ids used in log messages and in building the decision chain; progressReporter
 * receives a 0..100 progress value after each pass that reschedules the graph.
 */
class PriorityBasedLeveler(
    internal val gantt: IGantt,
    private val progressReporter: LevelingProgressReporter,
    private val ganttDarkFeatures: GanttDarkFeatures
) : TaskLeveler {
    /**
     * currentDelays are the leveling delays already in place, keyed by task identity; the result
     * is Left with the cancellation reason if the checker returns one at the start of a pass,
     * otherwise Right with the new delays.
     */
    override fun levelGraph(
        request: ApplyResourceLevelingRequest,
        data: GanttChartData<*>,
        currentDelays: Map<GanttId, Long>,
        ctx: LevelingContext,
        cancellationChecker: () -> CancellationReason?
    ): Either<CancellationReason, LevelingChange> {
        // Used only for the log line; an empty resource list is logged as "ALL".
        val resourcesDescription =
            request.resources.takeUnless { it.isEmpty() }?.joinToString() ?: "ALL"
        logger.debug { "Starting resource leveling [ganttId=${gantt.id}, structureId=${gantt.structureId}, resources=$resourcesDescription]" }

        // Held in an AtomicReference so the same counter can be handed to the per-task and logging
        // callbacks below; it grows only on passes that produce a rescheduled graph.
        val iterations = AtomicReference<Int?>(0)
        // The check below uses ">", so with the default of 10000 the loop returns once the counter
        // reaches 10001.
        val maxIterations = DarkFeatures.getInteger("com.almworks.structure.gantt.leveling.maxIterations", 10_000)

        val before = System.nanoTime()

        // all resources for which we apply allocation
        val requestedResources = request.resources.takeIf { it.isNotEmpty() } ?: data.allocation.keys
        // Lets bars be found by row when comparing a node's conflicts before and after
        // rescheduling.
        val rowIdToBar = data.bars.associateBy { it.rowId }

        // select bars that should be leveled
        val shouldBeLeveled = PriorityBasedLevelerLevelGraphBarShouldBeLeveledClosure(requestedResources, request)
        val filteredBars = data.bars.filter(shouldBeLeveled)

        // requested resources that are used in filtered bars
        val resources = requestedResources.intersect(filteredBars.flatMapTo(HashSet()) { it.resourceAssignment?.keys ?: emptySet() })

        // delays of requested tasks are dropped when clearing is requested
        val delaysToClear = getDelaysToClear(request, data)
        // Delays of tasks being cleared are left out, so both the original schedule and
        // LevelingDelays start without them.
        val filteredDelays = filterDelays(currentDelays, delaysToClear)


        // With clearing, the schedule and slack come from fresh straight and reverse passes;
        // without it, from the bars as they are.
        val (originalSchedule, slackProvider) = getOriginalSchedule(request, data, filteredDelays, ctx)
        // Collects every delay assigned during leveling and can roll back the latest update when
        // an attempt is rejected.
        val delays = LevelingDelays(data.ganttGraph, filteredDelays)

        val rowIdToEstimate = PriorityBasedLevelerLevelGraphRowIdToEstimateClosure(data)
        val filteredScheduledNodes = HashMap<Node, GanttSchedule>()

        // Row ids of the filtered bars, used to fetch and resolve their leveling priorities
        // through the context.
        val rowIds = LongArray(filteredBars.size)
        filteredBars.forEach { rowIds.add(it.rowId) }
        val priorities = with(ctx) {
            levelingPriorityResolver.resolveLevelingPriorities(
                levelingPriorityProvider.getLevelingPriorities(rowIds)
            )
        }

        // task per graph Identity - smallest row (in case of any duplicates)
        val filteredBarsById = filteredBars.groupBy { data.ganttGraph[it.rowId]!!.identity }
        // The smallest row represents the task; all rows of the group go into duplicateRows so
        // each copy is rescheduled when the task changes, and a priority must have been resolved
        // for that smallest row.
        val tasks = filteredBarsById
            .mapTo(ArrayList<LeveledTask>(filteredBarsById.size)) { (_, bars) ->
                val minRowBar = bars.minByOrNull { it.rowId }!!
                val node = data.ganttGraph[minRowBar.rowId]!!
                val duplicateRows = bars.mapTo(HashSet()) { bar -> bar.rowId }
                // A node missing from the original schedule falls back to the schedule read from
                // its bar; the same schedule is recorded for the finder.
                val schedule= originalSchedule[node] ?: GanttSchedule.of(minRowBar)
                filteredScheduledNodes[node] = schedule
                val schedulingChecker = PriorityBasedLevelerLevelGraphTasksClosure1x1(originalSchedule)
                createLeveledTask(node, schedulingChecker, slackProvider, minRowBar, priorities[node.rowId]!!, duplicateRows, ctx)
            }


        // Tasks are already unique per identity, so this just indexes them for lookup.
        val tasksByIdentity = tasks.groupBy { it.identity }.mapValues { it.value.first() }
        // One scheduler is reused for all passes; nodes are rescheduled through scheduleNodes, so
        // after a rollback it must be rescheduled again to match the restored delays.
        val scheduler = ctx.graphSchedulerFactory.createScheduler(data.ganttGraph, ctx.fallbackEnabler, ctx.constraint)
        // Per-resource point from which the next overallocation search continues; it only changes
        // from the values returned by levelingIteration.
        val lastTimestampByResource = mutableMapOf<ItemIdentity, Long>()
        val decisionChain = getDecisionChain(tasks, request.options)
        val overallocationFinder =
            OverallocationFinder.create(
                filteredScheduledNodes,
                data.resourceAssignments,
                resources,
                ctx.availabilityIndexProvider,
                ctx.timelineIndexProvider,
                ctx.maxCapacityResolver,
                rowIdToEstimate,
                PriorityBasedLevelerLevelGraphOverallocationFinderClosure(rowIdToBar)
            )
        // getValue throws if the finder holds no details for a task; the details must be set here
        // because the overload predicate reads them with !!.
        tasks.forEach { task ->
            overallocationFinder.nodeDetailsByIdentity.getValue(task.identity).let { task.nodeAssigmentDetails = it }
        }


        // Only resources that were requested, appear in the filtered bars and have a non-empty
        // timeline allocation are tracked for progress.
        val potentialOverallocation = data.allocation
            .filterKeys { assigned -> assigned in resources }
            .filterValues { it.timelineAllocation.isNotEmpty() }
            .mapValues { (_, allocation) -> allocation.timelineAllocation }
        val predictedRanges = overallocationFinder.predictedRangeByResource(potentialOverallocation)
        // Progress starts at zero for each resource with a predicted range.
        val progressByResource: HashMap<ItemIdentity, Double> =
            predictedRanges.mapValuesTo(Maps.newHashMapWithExpectedSize(predictedRanges.size)) { 0.0 }
        while (true) {
            cancellationChecker()?.let { cancellation ->
                return left(cancellation)
            }
            if (iterations.get()!! > maxIterations) {
                val after = System.nanoTime()
                logger.warn { "Reached maximum iterations limit [time=${java.time.Duration.ofNanos(after - before).toMillis()}ms, structureId=${gantt.structureId}, ganttId=${gantt.id}]!" }
                return right(createChange(delays, delaysToClear))
            }
            logger.debug { "Leveling Iteration: ${iterations.get()} [structureId=${gantt.structureId}, ganttId=${gantt.id}]." }
            // searchForOverallocation is the test that decides whether a weighed range exceeds the
            // resource's capacity.
            val overallocation = overallocationFinder.findOverallocationPeriod(
                tasksByIdentity, lastTimestampByResource, ::searchForOverallocation
            )
            // A null result, whether no overallocation was found or the iteration gave up on every
            // attempt, ends leveling.
            val result = if (overallocation != null) {
                levelingIteration(
                    overallocation,
                    delays,
                    tasksByIdentity,
                    lastTimestampByResource,
                    decisionChain,
                    data.ganttGraph,
                    scheduler,
                    overallocationFinder,
                    rowIdToBar
                )
            } else {
                null
            }
            if (result != null) {
                // Null starts are skipped, so the resource keeps its previous search position.
                result.levelingStartByResource.forEach { (resource, time) ->
                    if (time != null) lastTimestampByResource[resource] = time
                }
                // Without a graph the iteration only moved the search position; tasks keep their
                // data and the pass counter is not raised.
                result.graph?.let { scheduledGraph ->
                    val slackCalculator = FreeSlackCalculator(TimeAxis.STRAIGHT, scheduledGraph, ctx.fallbackEnabler)
                    val allSchedulesMap = PriorityBasedLevelerLevelGraphNodeToScheduleClosure9x1(scheduledGraph.validSchedules)
                    tasks.forEach { task ->
                        val node = data.ganttGraph[task.rowId]!!
                        task.update(
                            node,
                            allSchedulesMap,
                            slackCalculator.getDependencySlack(node)
                        )

                        scheduledGraph.getSchedule(node).ifPresent(
                            PriorityBasedLevelerLevelGraphInlinedLetLambda1(
                                node, allSchedulesMap, slackCalculator, scheduledGraph, this, ctx, tasks, data,
                                filteredScheduledNodes, progressByResource, overallocation, predictedRanges, iterations
                            )
                        )
                    }
                    // update progress
                    progressByResource.computeIfPresent(overallocation!!.resource) { resource, currentProgress ->
                        val predictedRange = predictedRanges.getValue(resource)
                        // Example: a predicted range 0..1000 and an overallocation ending at 250
                        // give 25.0; max keeps progress from going back, and a zero-length range
                        // leaves it unchanged.
                        if (predictedRange.finish != predictedRange.start) {
                            val newValue = ((overallocation.finish - predictedRange.start).toDouble()
                                / (predictedRange.finish - predictedRange.start)).coerceIn(0.0, 1.0) * 100
                            max(currentProgress, newValue)
                        } else {
                            currentProgress
                        }
                    }
                    // Averaged over all tracked resources and clamped to 0..100 so it fits the
                    // byte passed to the reporter.
                    val average = progressByResource.values.average().coerceIn(0.0, 100.0).toInt().toByte()
                    progressReporter.reportProgress(average)
                    logger.debug(
                        PriorityBasedLevelerLevelGraphInlinedLetLambda3(
                            average, this, ctx, tasks, data, filteredScheduledNodes, progressByResource,
                            overallocation, predictedRanges, iterations
                        )
                    )
                    iterations.set(iterations.get()!! + 1)
                }
            } else {
                val timeAfterLeveling = System.nanoTime()
                logger.debug { "Leveling finished [time=${java.time.Duration.ofNanos(timeAfterLeveling - before).toMillis()}ms, structureId=${gantt.structureId}, ganttId=${gantt.id}]." }
                return right(createChange(delays, delaysToClear))
            }
        }
    }

    /**
     * Returns the given map itself when nothing is to be cleared.
     */
    private fun filterDelays(delays: Map<GanttId, Long>, delaysToClear: Set<GanttId>): Map<GanttId, Long> {
        if (delaysToClear.isNotEmpty()) {
            return delays.filterKeys { it !in delaysToClear }
        }
        return delays
    }

    /**
     * Clearing covers every task the request selects through getTasksByRequest; otherwise nothing
     * is cleared.
     */
    private fun getDelaysToClear(request: ApplyResourceLevelingRequest, chartData: GanttChartData<*>) =
        if (request.options.clearLevelingDelay) getTasksByRequest(request, chartData).toSet() else emptySet()

    /**
     * Cleared ids that got no new delay are reported separately; the list is null rather than
     * empty when there are none.
     */
    private fun createChange(
        delays: LevelingDelays,
        delaysToClear: Set<GanttId>
    ): LevelingChange {
        val newDelays = delays.toMap()
        val notUpdatedClearedDelays = delaysToClear.filterNot { newDelays.containsKey(it) }.takeIf { it.isNotEmpty() }
        return LevelingChange(notUpdatedClearedDelays, newDelays)
    }

    /**
     * When leveling delays are cleared, the graph is scheduled straight and reversed to
     * calculate slack; otherwise the schedules are taken from the chart bars and no slack is provided.
     */
    private fun getOriginalSchedule(
        request: ApplyResourceLevelingRequest,
        chartData: GanttChartData<*>,
        delays: Map<GanttId, Long>,
        ctx: LevelingContext
    ): Pair<Map<Node, GanttSchedule>, (Node) -> SlackCalculator.SlackInfo?> {


        return if (request.options.clearLevelingDelay) {
            val levelingDelayProvider = PriorityBasedLevelerGetOriginalScheduleLevelingDelayProviderClosure(delays, ctx)

            val straightScheduler =
                ctx.graphSchedulerFactory.createScheduler(chartData.ganttGraph, ctx.fallbackEnabler, ctx.constraint)
            val straightSchedule = straightScheduler.schedule(levelingDelayProvider)
            // The reverse pass is anchored at the finish of the straight schedule, so together the
            // two passes bound each node for SlackCalculator.
            val reverseSchedulingConstraint = SchedulingConstraint(
                TimeAxis.REVERSED,
                right(straightSchedule.range.finish)
            )
            val reverseScheduler = ctx.graphSchedulerFactory.createScheduler(chartData.ganttGraph, FallbackSchedulerEnabler.paleozoic(), reverseSchedulingConstraint)
            val reverseSchedule = reverseScheduler.schedule(levelingDelayProvider)
            val slackCalculator = SlackCalculator(
                chartData.ganttGraph,
                TimeAxis.STRAIGHT,
                straightSchedule,
                reverseSchedule,
                ctx.fallbackEnabler,
                ctx.resolutionProvider
            )
            val slack = slackCalculator.calculate()

            straightSchedule.validSchedules to PriorityBasedLevelerGetOriginalScheduleClosure(slack)

        } else {
            val noopSlackProvider = PriorityBasedLevelerGetOriginalScheduleNoopSlackProviderClosure
            // Each bar is mapped to a node and schedule pair, so bars sharing a node keep the pair
            // produced last.
            chartData.bars.asSequence().map(PriorityBasedLevelerGetOriginalScheduleClosure2(chartData))
                .toMap() to noopSlackProvider
        }
    }

    /**
     * Reports the range start as an overallocation when its weight exceeds capacity times 100; for
     * example, weight 150 against capacity 1.0 is over 100, so the start is returned, while weight
     * 80 gives null.
     */
    private fun searchForOverallocation(
        timestampsRange: WeighedTimestampRange,
        availability: AvailabilityIndex,
    ): Long? {


        return timestampsRange.takeIf { it.weight > availability.getCapacityAt(it.start) * 100 }?.start
    }

    /**
     * The chain with start-to-finish steps is chosen as soon as any task has an outgoing
     * start-to-finish link, and it is also given the task count and the limits on preserved
     * decisions.
     */
    private fun getDecisionChain(
        tasks: ArrayList<LeveledTask>,
        options: LevelingOptions
    ): LevelingDecisionChain {

        return if (tasks.any(LeveledTask::hasOutStartToFinishLink)) {
            LevelingDecisionChain.defaultLevelingChainWithS2FSteps(
                gantt.id,
                tasks.size,
                ganttDarkFeatures.percentagesOfPreservedDecisions,
                ganttDarkFeatures.maxCountOfPreservedDecisions,
                options
            )
        } else {
            LevelingDecisionChain.defaultLevelingChain(gantt.id, options)
        }
    }

    /**
     * A null start for a resource means its search position stays; a null graph means nothing was
     * rescheduled.
     */
    data class LevelingIterationResult(
        val levelingStartByResource: Map<ItemIdentity, Long?>,
        val graph: ScheduledGraph? = null
    )

    /**
     * Attempts to resolve one overallocation, retrying up to tasks.size + 1 times; each rejected
     * attempt restores the previous delays and excludes some tasks from winning or losing before
     * the next one.
     */
    private fun levelingIteration(
        overallocation: OverallocationPeriod,
        levelingDelays: LevelingDelays,
        taskByIdentity: Map<GanttId, LeveledTask>,
        lastTimestampByResource: MutableMap<ItemIdentity, Long>,
        decisionChain: LevelingDecisionChain,
        graph: GanttGraph,
        scheduler: GraphScheduler,
        overallocationFinder: OverallocationFinder,
        rowIdToBar: Map<Long, GanttBar>,
    ): LevelingIterationResult? {
        /**
         * Winners that still moved after rescheduling; later attempts treat them only as losers.
         */
        val tasksUnableToWin = mutableSetOf<LeveledTask>()
        /**
         * Losers whose delay created dependency conflicts; later attempts treat them as
         * undelayable.
         */
        val tasksUnableToLose = mutableSetOf<LeveledTask>()
        /**
         * findLevelingStart runs a binary search over this list, so it depends on the order set
         * here.
         */
        val tasks = taskByIdentity.values.sortedWith(PriorityBasedLevelerLevelingIterationInlinedSortedByClosure())

        for (iteration in 0..tasks.size) {
            val overallocationTasks = getTasksAt(
                overallocation,
                tasks.asSequence().filterNot(PriorityBasedLevelerLevelingIterationLevelingCandidateTasksClosure(tasksUnableToWin, tasksUnableToLose))
            )

            // With no candidates left, null means nothing was tried, and otherwise the search for
            // this resource jumps past the excluded tasks.
            if (overallocationTasks.isEmpty())
                return if (tasksUnableToWin.isEmpty() && tasksUnableToLose.isEmpty())
                    null
                else
                    noLevelingResult(overallocation, tasksUnableToWin + tasksUnableToLose)

            val fixedDurationStartProvider = PriorityBasedLevelerLevelingIterationFixedDurationStartProviderClosure(graph, overallocationFinder, overallocation)

            val overloadedTaskFilter = PriorityBasedLevelerLevelingIterationOverloadedTaskPredicateClosure(overallocation)

            // Splits the candidates into tasks that may be leveled, tasks that stay in place, and
            // injured losers that are delayed regardless.
            val taskAllocation = decisionChain.separateTasks(
                overallocationTasks,
                fixedDurationStartProvider,
                overloadedTaskFilter,
            )

            val (leveledTasks, otherTasks, injuredLoserTasks) = taskAllocation
            val undelayableTasks = otherTasks + tasksUnableToLose
            // Units already used by tasks that cannot move; the rest of the overallocation is what
            // the leveled tasks compete for.
            val spentUnits = undelayableTasks.fold(0.0) { acc, task -> acc + decisionChain.spentUnits(overallocation.units, task, overallocation) }

            if (leveledTasks.isEmpty() && injuredLoserTasks.isEmpty()) {
                // Nothing can be delayed, so the search for this resource resumes at the earliest
                // finish among the tasks that stay.
                val iterResult = undelayableTasks.minOf(LeveledTask::finish)
                return LevelingIterationResult(
                    mapOf(overallocation.resource to iterResult)
                )
            }

            // Example: an overallocation of 1.5 units with 0.5 spent leaves 1.0 for choosing
            // winners and losers.
            val unavailableUnits = overallocation.units - spentUnits

            val (winners, losers) = decisionChain.getWinnersAndLosers(
                leveledTasks, overallocation, unavailableUnits
            )

            val allLosers = concatTo(ArrayList<LeveledTask>(), losers, tasksUnableToWin, injuredLoserTasks)
            val allWinners = winners + undelayableTasks

            // Point to which all losers are pushed.
            val levelingStart = findLevelingStart(
                allWinners,
                allLosers,
                tasks,
                overallocation
            )

            val delayUpdate = PriorityBasedLevelerLevelingIterationClosure(injuredLoserTasks, fixedDurationStartProvider, levelingStart)

            // Losers are delayed from levelingStart; the update callback also receives the injured
            // losers and the fixed-duration start provider.
            levelingDelays.update(levelingStart, allLosers, delayUpdate)

            // All rows of duplicated tasks are rescheduled; rows missing from the graph are
            // dropped.
            val changedTasks = concatTo(HashSet<LeveledTask>(), overallocationTasks, allLosers)
            val allDuplicates = changedTasks.flatMap(LeveledTask::duplicateRows)
            val nodesToChange = allDuplicates.mapNotNull(graph::get)

            // Groups and linked nodes around the changed ones are included so the partial
            // reschedule stays consistent.
            val hierarchicallyChangedTasks: Collection<Node> = collectHierarchicallyChangedNodes(nodesToChange)
            val scheduledGraph = scheduler.scheduleNodes(hierarchicallyChangedTasks, PriorityBasedLevelerLevelingIterationScheduledGraphClosure(levelingDelays))
            // nodes whose count of dependency conflicts changed after rescheduling
            val nodesWithNewConflicts = hierarchicallyChangedTasks.filter { node ->
                val beforeSchedulingConflicts = rowIdToBar[node.rowId]?.schedulingConflicts?.count(::isDependencyConflict) ?: 0
                // Groups are counted as having no dependency conflicts after rescheduling.
                val afterSchedulingConflicts =
                    if (node is Group) 0 else scheduledGraph.getSchedulingConflicts(node.identity)?.count(::isDependencyConflict) ?: 0
                beforeSchedulingConflicts != afterSchedulingConflicts
            }
            // A change in conflict count rejects the attempt; losers whose hierarchy touches such
            // a node become unable to lose, and if none can be found the overallocation is
            // skipped.
            if (nodesWithNewConflicts.isNotEmpty()) {
                val newConflictTasks = allLosers.filter { task ->
                    val initialNode = graph[task.rowId]!!
                    collectHierarchicallyChangedNodes(listOf(initialNode)).intersect(nodesWithNewConflicts).isNotEmpty()
                }
                logger.debug(PriorityBasedLevelerLevelingIterationClosure2(newConflictTasks))
                levelingDelays.restorePreviousDelays()
                // The shared scheduler is rescheduled with the restored delays so its state
                // matches them again.
                scheduler.scheduleNodes(hierarchicallyChangedTasks, PriorityBasedLevelerLevelingIterationClosure3(levelingDelays))
                if (newConflictTasks.isEmpty()) {
                    return noLevelingResult(overallocation, overallocationTasks)
                }
                tasksUnableToLose += newConflictTasks.mapNotNull { task -> taskByIdentity[task.identity] }
                continue
            }
            val getTaskSchedule = PriorityBasedLevelerLevelingIterationGetTaskScheduleClosure(scheduledGraph, graph)
            // Winners and tasks that stay are merged without duplicates before checking which of
            // them moved.
            val movedWinners = findMovedWinners(concatTo(HashSet<LeveledTask>(), winners, undelayableTasks).toList(), getTaskSchedule)

            if (movedWinners.isEmpty()) {
                // Only non-manual tasks with incoming start-to-finish links are kept, and their
                // start is refreshed from the new schedule; the earliest start per resource
                // becomes its next search point, and resources other than the overallocated one
                // are never moved past their current search point.
                val levelingStartByResource = hierarchicallyChangedTasks.asSequence()
                    .mapNotNull(PriorityBasedLevelerLevelingIterationLevelingStartByResourceClosure(taskByIdentity, scheduledGraph))
                    .flatMap(PriorityBasedLevelerLevelingIterationLevelingStartByResourceClosure2)
                    .groupBy({ (resource, _) -> resource }, { (_, task) -> task })
                    .mapValues { (resource, resourceTasks) ->
                        if (resource == overallocation.resource) {
                            resourceTasks.minOfOrNull { it.start }
                        } else {
                            resourceTasks.minOfOrNull { it.start }?.let {
                                minOf(it, lastTimestampByResource[resource] ?: Long.MIN_VALUE)
                            }
                        }
                    }.toMutableMap()
                // The overallocated resource's value is combined with levelingStart through the
                // given merge function.
                levelingStartByResource.merge(overallocation.resource, levelingStart, PriorityBasedLevelerLevelingIterationClosure5)
                return LevelingIterationResult(levelingStartByResource, scheduledGraph)
            } else {
                val intersection = tasksUnableToLose.intersect(movedWinners)
                if (intersection.isNotEmpty()) {
                    logger.info(PriorityBasedLevelerLevelingIterationClosure6(intersection, overallocation))
                    // tasks that are not allowed to lose moved as winners, so this overallocation is not leveled
                    return noLevelingResult(overallocation, overallocationTasks)
                }
                logger.debug(PriorityBasedLevelerLevelingIterationClosure7(movedWinners))
                // Moved winners are barred from winning, delays are rolled back and the graph
                // rescheduled before the next attempt.
                tasksUnableToWin.addAll(movedWinners)
                levelingDelays.restorePreviousDelays()
                scheduler.scheduleNodes(hierarchicallyChangedTasks, PriorityBasedLevelerLevelingIterationClosure8(levelingDelays))
            }
        }

        /**
         * Every attempt was used up; returning null ends the whole leveling loop.
         */
        return null
    }

    /**
     * Example: an overallocation ending at 500 with tasks finishing at 300 and 400 resumes the
     * search at 300; without tasks it resumes at 500.
     */
    private fun noLevelingResult(overallocation: OverallocationPeriod, tasks: Collection<LeveledTask>): LevelingIterationResult =
        LevelingIterationResult(
            mapOf(overallocation.resource to minOf(overallocation.finish, tasks.minOfOrNull { it.finish } ?: Long.MAX_VALUE))
        )

    /**
     * A winner counts as moved when its rescheduled straight start differs from its recorded
     * start; a missing schedule is not a move.
     */
    private fun findMovedWinners(
        winnerTasks: List<LeveledTask>,
        getTaskSchedule: (LeveledTask) -> GanttSchedule?
    ): List<LeveledTask> {
        val schedules = winnerTasks.map(getTaskSchedule)
        return winnerTasks.zip(schedules)
            .filter { (task, schedule) -> schedule != null && schedule.getStart(TimeAxis.STRAIGHT) != task.start }
            .also { movedWinners ->
                movedWinners.forEach { (task, schedule) ->
                    logger.debug(PriorityBasedLevelerFindMovedWinnersInlinedAlsoLambda1(task, schedule, this))
                }
            }
            .unzip().first
    }

    /**
     * Starts from the roots and all their groups, expands one depth at a time through the visit
     * callback until a depth yields nothing, and returns every visited node.
     */
    private fun collectHierarchicallyChangedNodes(roots: Collection<Node>): Collection<Node> {
        val visited = hashSetOf<Node>()
        val dependencyVisitor = HierarchyDependencyNodes
        val collectChildren = GroupMemberNodes
        val visit = PriorityBasedLevelerCollectHierarchicallyChangedNodesClosure3(visited)
        val rootGroups = roots.flatMap(Node::getAllGroups)
        var nextDepthBars = (roots + rootGroups).asSequence()
            .flatMap(PriorityBasedLevelerCollectHierarchicallyChangedNodesNextDepthBarsClosure(visit))
            .toSet()

        do {
            nextDepthBars = nextDepthBars.asSequence()
                .flatMap(PriorityBasedLevelerCollectHierarchicallyChangedNodesClosure4(visit))
                .toSet()
        } while (nextDepthBars.isNotEmpty())

        return visited
    }

    /**
     * The start is the earliest winner finish, or the overallocation finish when there are no
     * winners; with losers, it may come earlier, at the start of the non-winner task on the same
     * resource found by binary search on the latest loser start; it is always capped at the
     * overallocation finish.
     */
    private fun findLevelingStart(
        winnerTasks: List<LeveledTask>,
        loserTasks: List<LeveledTask>,
        allTasks: List<LeveledTask>,
        overallocation: OverallocationPeriod
    ): Long {
        // Example: winners finishing at 400 and 600 give 400; with no losers and an overallocation
        // ending at 500 the result is min(400, 500) = 400.
        val maxUnavoidableShift = if (winnerTasks.isEmpty()) {
            overallocation.finish
        } else {
            winnerTasks.map(LeveledTask::finish).reduce(::minOf)
        }
        val levelingStart = if (loserTasks.isEmpty()) {
            maxUnavoidableShift
        } else {
            val currentProblematicTaskStart = loserTasks.maxOf(LeveledTask::start)
            val potentialTasksForShift = allTasks
                .filterNot { task -> winnerTasks.contains(task) }
                .filter { task -> task.assignment.contains(overallocation.resource) }

            val firstTaskWithStartAfterCurrent = potentialTasksForShift.binarySearch(
                comparison = PriorityBasedLevelerFindLevelingStartLevelingStartNextTaskStartClosure(currentProblematicTaskStart)
            )

            // A negative search result -p-1 gives the insertion point p; when p lies inside the
            // list, that task's start can bound the shift.
            if (firstTaskWithStartAfterCurrent <= 0 && -firstTaskWithStartAfterCurrent - 1 < potentialTasksForShift.size) {
                minOf(
                    maxUnavoidableShift,
                    potentialTasksForShift[-firstTaskWithStartAfterCurrent - 1].start
                )
            } else maxUnavoidableShift
        }
        return minOf(levelingStart, overallocation.finish)
    }

    private fun getTasksAt(
        overallocationPeriod: OverallocationPeriod,
        tasks: Sequence<LeveledTask>
    ): List<LeveledTask> {
        val timestamp = overallocationPeriod.start
        return tasks.filter(PriorityBasedLevelerGetTasksAtClosure(timestamp, overallocationPeriod)).toList()
    }

    /**
     * nodeToSchedule must return a schedule for the node, or the !! throws.
     */
    private fun createLeveledTask(
        node: Node,
        nodeToSchedule: (Node) -> GanttSchedule?,
        slackProvider: (Node) -> SlackCalculator.SlackInfo?,
        ganttBar: GanttBar,
        priority: LevelingPriority,
        duplicateRows: Set<Long>,
        ctx: LevelingContext
    ): LeveledTask {

        val schedule = nodeToSchedule(node)!!
        val slackInfo = slackProvider(node)
        // Only fixed-duration bars carry their duration; every other bar gets zero.
        val duration = if (ganttBar.isFixedDuration) {
            Duration.ofMillis(ganttBar.duration.toLong())
        } else {
            Duration.ZERO
        }
        return LeveledTask(
            ganttBar.rowId,
            node.identity,
            schedule.getStart(TimeAxis.STRAIGHT),
            schedule.getFinish(TimeAxis.STRAIGHT),
            ganttBar.estimate,
            priority,
            ctx.maxCapacityResolver.resolveMaxCapacity(ganttBar.rowId, ganttBar.maxCapacity),
            ganttBar.resolved,
            ganttBar.progress > 0,
            ganttBar.isManual(),
            ganttBar.isFixedDuration,
            duration,
            ganttBar.isSprintUsed,
            slackInfo?.totalSlack ?: ganttBar.totalSlack,
            slackInfo?.slackByFinishDependencies ?: ganttBar.dependentSlack,
            duplicateRows,
            node.getFinishToFinish(Direction.FORWARD).plus(node.getStartToStart(Direction.FORWARD)).map { it.node.identity }.toSet(),
            node.getStartToFinish(Direction.BACKWARD).map { it.node.identity }.toSet(),
            node.getStartToFinish(Direction.FORWARD).map { it.node.rowId }.isNotEmpty(),
            node.distanceToClosestParent(schedule, nodeToSchedule),
            ganttBar.resourceAssignment ?: emptyMap()
        )
    }

    /**
     * Adds each iterable in order; with a HashSet target, duplicates collapse.
     */
    private inline fun <T, C : MutableCollection<in T>> concatTo(result: C, vararg others: Iterable<T>): C {
        others.forEach { result.addAll(it) }
        return result
    }


    companion object {

        val logger by logger()

        /**
         * Only these two conflict types count when comparing conflicts before and after a
         * reschedule.
         */
        @JvmStatic
        private fun isDependencyConflict (conflict: SchedulingConflict): Boolean {
            return conflict.type == ConflictType.MS_D_S || conflict.type == ConflictType.MS_D_F
        }
    }
}
