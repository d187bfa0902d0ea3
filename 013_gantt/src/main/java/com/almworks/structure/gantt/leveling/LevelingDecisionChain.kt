/*
 * Splits a list of leveling tasks into undelayable, delayable and placeable overloaded
 * fixed-duration groups, and, for one overallocation period, chooses which competing tasks keep
 * their time and which are delayed. separateTasks works only on task links and options, while
 * getWinnersAndLosers charges each task through spentUnits against the capacity still free. It
 * applies the ordered steps one after another and records each result in the optional
 * DecisionStep. The companion builds the two stock step chains, whose order sets which criterion
 * takes precedence.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.info
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.resources.OverallocationPeriod
import org.slf4j.Logger
import kotlin.math.max
import kotlin.math.min

/**
 * Decides which of the tasks competing for an overallocated resource win and which of them are delayed.
 * @property ganttId the id of the Gantt chart which owns the tasks in [separateTasks] and [getWinnersAndLosers] methods.
 * @property steps the prioritization steps applied in order; each one returns the winners among the given candidates.
 */
class LevelingDecisionChain(
        private val ganttId: Long,
        private val steps: Collection<(List<LeveledTask>) -> List<LeveledTask>>,
        private val options: LevelingOptions,
        private val decisionStep: DecisionStep? = null
) {

    /**
     * Classifies tasks into the three groups of GroupedTasks. The undelayable set is grown to a
     * fixed point first, so the overloaded and delayable groups are worked out only after every
     * task that must stay put is known.
     */
    fun separateTasks(
            tasks: List<LeveledTask>,
            fixedDurationStartProvider: (LeveledTask, Long?) -> Long?,
            overloadedTaskPredicate: (LeveledTask) -> Boolean
    ): GroupedTasks {
        // Lookup by identity, used to resolve successor references; if two tasks share an
        // identity, the later one wins in the map.
        val tasksById = tasks.map { it.identity to it }.toMap()
        // Seed set holding the tasks the options forbid to delay. It is a HashSet, so the addAll
        // results below report whether anything new was added.
        val undelayableTasks = tasks.filter { !options.mayBeDelayed(it) }.toHashSet()
        // Repeats until neither addAll adds a task. Because || short-circuits, the second addAll
        // is skipped in a round where the first added something, but the next round recomputes
        // both lists, so nothing is lost.
        do {
            // Extra tasks derived from the current undelayable set by the two closures and looked
            // up through tasksById; entries mapped to null are dropped.
            val undelayableContinuousSuccessors = undelayableTasks.asSequence()
                    .flatMap(LevelingDecisionChainSeparateTasksUndelayableBySFClosure)
                    .mapNotNull(LevelingDecisionChainSeparateTasksUndelayableBySFClosure2(tasksById))
                    .toList()
            // Any task with a successor that is already undelayable becomes undelayable too, so
            // the set spreads backwards along successor links; successor ids missing from
            // tasksById are ignored. Example: with A→B and B fixed, A joins in the first round and
            // A's own predecessors join in the next.
            val undelayableToReconstruct = tasks.filter { t -> t.successors.mapNotNull { tasksById[it] }.any { it in undelayableTasks } }
        } while (undelayableTasks.addAll(undelayableContinuousSuccessors) || undelayableTasks.addAll(undelayableToReconstruct))
        // Candidates for the fixed-duration group, filtered by closures built from
        // undelayableTasks and overloadedTaskPredicate.
        val overloadedFixedDurationTasks = tasks.asSequence()
                .filterNot(LevelingDecisionChainSeparateTasksOverloadedFdTasksClosure(undelayableTasks))
                .filter(LevelingDecisionChainSeparateTasksOverloadedFdTasksClosure2(overloadedTaskPredicate))
                .toMutableSet()
        // A null start from the provider means the task has no place to go. Such tasks are taken
        // out of the group and returned with the undelayable tasks instead.
        val notPlacedOverloadedTasks = overloadedFixedDurationTasks
                        .filter { fixedDurationStartProvider(it, null) == null  }.toSet()
        overloadedFixedDurationTasks.removeAll(notPlacedOverloadedTasks)
        if (notPlacedOverloadedTasks.isNotEmpty()) {
            with(logger) {
                info {
                    "Gantt #$ganttId; " +
                            "Tasks ${notPlacedOverloadedTasks.printRowIds()} cannot be leveled due to overallocation with fixed duration."
                }
            }
            undelayableTasks.addAll(notPlacedOverloadedTasks)
        }
        // Computed after the unplaced tasks joined undelayableTasks, so the closures built here
        // see the final set.
        val delayableTasks = tasks.asSequence()
                .filterNot(LevelingDecisionChainSeparateTasksDelayableTasksClosure(undelayableTasks))
                .filterNot(LevelingDecisionChainSeparateTasksDelayableTasksClosure2(overloadedFixedDurationTasks))
                .toList()
        return GroupedTasks(delayableTasks, undelayableTasks, overloadedFixedDurationTasks)

    }

    /**
     * Splits the tasks of one overallocation period into winners, which keep their time, and
     * losers, which are delayed. A later step is consulted only when the current one picks no one
     * or picks more than fits. At least one step is required, since the first is taken without a
     * hasNext check.
     */
    fun getWinnersAndLosers(
            tasks: List<LeveledTask>,
            overallocation: OverallocationPeriod,
            availableCapacity: Double
    ): Pair<List<LeveledTask>, List<LeveledTask>> {
        // The period's units cap what a non-fixed-duration task is charged in spentUnits.
        val availableUnits = overallocation.units
        // A lone task that fits wins without running any step, and no decision is recorded.
        if (tasks.size == 1 && spentUnits(availableUnits, tasks.first(), overallocation) <= availableCapacity) {
            return tasks to listOf()
        }
        // If no task fits on its own, all of them lose. An empty list also returns here, because
        // all() is true on empty, giving two empty lists.
        if (tasks.all { spentUnits(availableUnits, it, overallocation) > availableCapacity }) {
            return listOf<LeveledTask>() to tasks
        }
        val winners = mutableListOf<LeveledTask>()
        // Starts as every task; winners are removed as they are chosen, so whatever remains at the
        // end is delayed.
        val losers = tasks.toMutableList()
        // The pool the current step picks from. It can shrink to one step's winners, which drops
        // the other tasks from contention for good.
        var contending = tasks.toMutableList()
        var availableUnitsLeft = availableCapacity
        with(logger) { debug { "Gantt #$ganttId; Prioritizing tasks: ${tasks.printRowIds()}" } }
        val iter = steps.iterator()
        var step = iter.next()
        over@ while (true) {
            if (contending.isNotEmpty()) {
                // Cost of the cheapest contender. If even that exceeds what is left, nobody else
                // can win and the loop ends.
                val totalPossibleSpentUnits = contending.map { spentUnits(availableUnits, it, overallocation) }.min()!!
                if (totalPossibleSpentUnits <= availableUnitsLeft) {
                    val partialWinners = step(contending)
                    // An empty pick falls through to the next step; when no step is left, the loop
                    // breaks.
                    if (partialWinners.isEmpty()) {
                        if (iter.hasNext()) {
                            step = iter.next()
                            continue@over
                        }
                    } else {
                        val totalExpectedSpentUnits = partialWinners.sumByDouble { spentUnits(availableUnits, it, overallocation) }
                        // The picked tasks need more than is left, so the pool narrows to them and
                        // the next step breaks the tie. With no step left, they fall through to
                        // the greedy fill below.
                        if (totalExpectedSpentUnits > availableUnitsLeft) {
                            with(logger) { debug { "Gantt #$ganttId; Need to prioritize tasks: ${partialWinners.printRowIds()} further." } }
                            if (iter.hasNext()) {
                                contending = partialWinners.toMutableList()
                                step = iter.next()
                                continue@over
                            }
                        }
                        // Greedy fill in the step's order: each task is taken while some capacity
                        // remains and its cost fits, otherwise it is skipped. Example: with 1.0
                        // left and winners A, B, C costing 0.5 each, A leaves 0.5, B leaves 0.0,
                        // and C is skipped because nothing remains.
                        val (newAvailableUnitsLeft, additionalWinners) = partialWinners.fold(availableUnitsLeft to mutableListOf<LeveledTask>()) { acc, task ->
                            val (availableToSpend, partialWinners) = acc
                            // This passes overallocation.units, as the earlier checks do, so for a
                            // non-fixed-duration task the cost is
                            // min(overallocation.units, maxCapacity).
                            val spentCapacity = spentUnits(availableUnits, task, overallocation)
                            // The > 0 test keeps even a zero-cost task out once capacity reaches
                            // exactly zero.
                            if (availableToSpend > 0 && availableToSpend >= spentCapacity) {
                                partialWinners.add(task)
                                (availableToSpend - spentCapacity) to partialWinners
                            } else {
                                acc
                            }
                        }
                        // Commits the fill. Winners leave both losers and the pool, so the same
                        // step next runs on the tasks that are left.
                        availableUnitsLeft = newAvailableUnitsLeft
                        winners.addAll(additionalWinners)
                        losers.removeAll(additionalWinners)
                        contending.removeAll(additionalWinners)
                        // If a picked task was skipped, capacity is too tight to go on and the
                        // loop stops; in the example above 2 of 3 fit, so C and the rest of the
                        // pool lose.
                        if (additionalWinners.size >= partialWinners.size) {
                            continue@over // all winners of this step fit, go on with the remaining candidates
                        }
                    }
                }
            }
            // Reached when the pool is empty, when the cheapest contender does not fit, when the
            // steps run out on an empty pick, or when a greedy fill left a task out.
            break
        }
        with(logger) { debug { "Gantt #$ganttId; Winners: ${winners.printRowIds()}, Losers: ${losers.printRowIds()}" } }
        // Recorded by row id, and only when a DecisionStep was supplied; the early returns above
        // record nothing.
        decisionStep?.addDecision(winners.map { it.rowId }.toSet() to losers.map { it.rowId }.toSet())
        return winners to losers
    }

    /**
     * Capacity a task would use in the period. A fixed-duration task is charged the provider's
     * percentage of the resource capacity at the period start, for example 50 × 2.0 / 100 = 1.0.
     * Any other task is charged its max capacity capped by availableUnits, for example min(0.8,
     * 0.5) = 0.5.
     */
    fun spentUnits(
            availableUnits: Double,
            task: LeveledTask,
            overallocation: OverallocationPeriod
    ) = if (task.isFixedDuration) {
        // A fixed-duration task must carry assignment details; a null here throws.
        val (_, percentsProvider, availabilityIndex) = task.nodeAssigmentDetails!!
        percentsProvider(overallocation.start, overallocation.finish, task.finish) * availabilityIndex.getCapacityAt(overallocation.start) / 100
    } else {
        min(availableUnits, task.maxCapacity)
    }

    companion object {
        /**
         * Held in the companion, so all chains share one logger.
         */
        val logger: Logger by logger()

        /**
         * Lower bound on the number of decisions preserved by defaultLevelingChainWithS2FSteps.
         */
        private const val MIN_COUNT_OF_PRESERVED_DECISIONS = 10L

        /**
         * The value that [valueGetter] returns for [LeveledTask] determines if the task is the winner.
         * Losers are other tasks among contending, they should be delayed.
         */
        private fun booleanStep(namePrefix: String, valueGetter: LeveledTask.() -> Boolean): (List<LeveledTask>) -> List<LeveledTask> =
                levelingStep(namePrefix, valueGetter, false, LevelingDecisionChainCompanionBooleanStepClosure)

        /**
         * The value that [valueGetter] returns for [LeveledTask] determines if the task is the winner.
         * The winner is a task that has minimum value among contending.
         */
        private fun minStep(namePrefix: String, valueGetter: LeveledTask.() -> Long): (List<LeveledTask>) -> List<LeveledTask> =
                levelingStep(namePrefix, valueGetter, Long.MAX_VALUE, LevelingDecisionChainCompanionMinStepClosure)

        /**
         * The value that [valueGetter] returns for [LeveledTask] determines if the task is the winner.
         * The winner is a task that has maximum value among contending.
         */
        private fun maxStep(namePrefix: String, valueGetter: LeveledTask.() -> Long): (List<LeveledTask>) -> List<LeveledTask> =
                levelingStep(namePrefix, valueGetter, Long.MIN_VALUE, LevelingDecisionChainCompanionMaxStepClosure)

        /**
         * The value that [valueGetter] returns for [LeveledTask] determines if the task is the winner.
         * The winner is decided by [isWinnerValue], starting from the [initial] value.
         */
        private fun <T> levelingStep(
                namePrefix: String,
                valueGetter: LeveledTask.() -> T,
                initial: T,
                isWinnerValue: (T, T) -> Boolean
        ): (List<LeveledTask>) -> List<LeveledTask> = LevelingDecisionChainCompanionLevelingStepClosure(
                initial, valueGetter, isWinnerValue, namePrefix
        )

        /**
         * Used in both stock chains ahead of the value-based steps.
         */
        private fun dependencySuccessorsStep(namePrefix: String): (List<LeveledTask>) -> List<LeveledTask> =
                LevelingDecisionChainCompanionDependencySuccessorsStepClosure(namePrefix)

        /**
         * Used only by the chain built with start-to-finish steps, directly after its first step.
         */
        private fun startToFinishLevelingStep(namePrefix: String): (List<LeveledTask>) -> List<LeveledTask> =
                LevelingDecisionChainCompanionStartToFinishLevelingStepClosure(namePrefix)

        /**
         * Builds the chain that records decisions. Its first step is built over the same
         * DecisionStep that getWinnersAndLosers records into. The rest follow in fixed precedence:
         * start-to-finish links, successors, priority, resolved, started, slack, parent closeness,
         * dependent slack, start, work and row id.
         */
        fun defaultLevelingChainWithS2FSteps(
                ganttId: Long,
                countOfTasks: Int,
                percentagesOfPreservedDecisions: Long,
                maxCountOfPreservedDecisions: Long,
                options: LevelingOptions
        ): LevelingDecisionChain {
            // The preserved count is the given percentage of the task count, rounded down, but at
            // least 10. The maximum is applied afterwards, so the result can still fall below 10.
            // Example: 500 tasks at 5% gives 25, and a maximum of 20 cuts it to 20.
            val countOfPreservedDecisions = max((countOfTasks * percentagesOfPreservedDecisions / 100.0).toLong(), MIN_COUNT_OF_PRESERVED_DECISIONS)
            val decisionStep = DecisionStep(ganttId, min(countOfPreservedDecisions, maxCountOfPreservedDecisions))
            return LevelingDecisionChain(ganttId,
                    listOf(
                            LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure(decisionStep),
                            startToFinishLevelingStep("Gantt $ganttId - Dependency Start To Finish links"),
                            dependencySuccessorsStep("Gantt $ganttId - Dependency Successors"),
                            maxStep("Gantt $ganttId - Priority", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure2),
                            booleanStep("Gantt $ganttId - Resolved", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure3),
                            booleanStep("Gantt $ganttId - Started", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure4),
                            minStep("Gantt $ganttId - Slack", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure5),
                            minStep("Gantt $ganttId - Keep close to parent", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure6),
                            minStep("Gantt $ganttId - DependentSlack", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure7),
                            minStep("Gantt $ganttId - Task start", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure8),
                            maxStep("Gantt $ganttId - Work", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure9),
                            minStep("Gantt $ganttId - Row ID", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure10)
                    ),
                    options,
                    decisionStep
            )
        }


        /**
         * Builds the same chain without the decision-based first step and the start-to-finish
         * step, and with no DecisionStep, so getWinnersAndLosers records nothing.
         */
        fun defaultLevelingChain(
                ganttId: Long,
                options: LevelingOptions
        ) = LevelingDecisionChain(ganttId,
                listOf(
                        dependencySuccessorsStep("Gantt $ganttId - Dependency Successors"),
                        maxStep("Gantt $ganttId - Priority", LevelingDecisionChainCompanionDefaultLevelingChainClosure),
                        booleanStep("Gantt $ganttId - Resolved", LevelingDecisionChainCompanionDefaultLevelingChainClosure2),
                        booleanStep("Gantt $ganttId - Started", LevelingDecisionChainCompanionDefaultLevelingChainClosure3),
                        minStep("Gantt $ganttId - Slack", LevelingDecisionChainCompanionDefaultLevelingChainClosure4),
                        minStep("Gantt $ganttId - Keep close to parent", LevelingDecisionChainCompanionDefaultLevelingChainClosure5),
                        minStep("Gantt $ganttId - DependentSlack", LevelingDecisionChainCompanionDefaultLevelingChainClosure6),
                        minStep("Gantt $ganttId - Task start", LevelingDecisionChainCompanionDefaultLevelingChainClosure7),
                        maxStep("Gantt $ganttId - Work", LevelingDecisionChainCompanionDefaultLevelingChainClosure8),
                        minStep("Gantt $ganttId - Row ID", LevelingDecisionChainCompanionDefaultLevelingChainClosure9)
                ),
                options
        )

    }
}
