/*
 * Ranks tasks that compete for one overallocated resource period and splits them into winners and
 * losers. It also sorts tasks into delayable, undelayable and overloaded fixed-duration groups
 * before leveling starts. A chain is an ordered list of step functions, each taking the current
 * candidates and returning a subset of them. getWinnersAndLosers walks the steps in order and
 * moves on when a step returns nothing or returns more than the remaining capacity can hold.
 * spentUnits gives the capacity each task uses, both in the early shortcuts and in the greedy
 * fill, and an attached DecisionStep records the outcome of each full ranking pass.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.info
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.resources.OverallocationPeriod
import org.slf4j.Logger
import kotlin.comparisons.reverseOrder
import kotlin.math.max
import kotlin.math.min

/**
 * steps must not be empty, because getWinnersAndLosers calls next() on their iterator once it is
 * past its shortcuts; the list order is the priority order of the tie-breaking criteria.
 */
class LevelingDecisionChain(
    private val ganttId: Long,
    private val steps: Collection<(List<LeveledTask>) -> List<LeveledTask>>,
    private val options: LevelingOptions,
    private val decisionStep: DecisionStep? = null
) {
    companion object {

        /**
         * This floor is applied before the caller's maximum, so a maximum below 10 still wins.
         */
        private const val MIN_COUNT_OF_PRESERVED_DECISIONS = 10L

        internal val logger: Logger by logger()

        /**
         * Boolean is Comparable (false before true), so this just reuses maxStep.
         */
        private fun booleanStep(
            namePrefix: String,
            valueGetter: (LeveledTask) -> Boolean
        ): (List<LeveledTask>) -> List<LeveledTask> =
            maxStep(namePrefix, valueGetter)

        /**
         * Differs from maxStep only in handing reverseOrder() to its comparator closure, which
         * inverts the ordering for the same kind of getter.
         */
        private fun minStep(
            namePrefix: String,
            valueGetter: (LeveledTask) -> Long
        ): (List<LeveledTask>) -> List<LeveledTask> =
            levelingStep(
                namePrefix,
                valueGetter,
                LevelingDecisionChainCompanionMinStepInlinedCompareByClosure(reverseOrder(), valueGetter)
            )

        private fun maxStep(
            namePrefix: String,
            valueGetter: (LeveledTask) -> Comparable<*>
        ): (List<LeveledTask>) -> List<LeveledTask> =
            levelingStep(namePrefix, valueGetter, LevelingDecisionChainCompanionMaxStepInlinedCompareByClosure(valueGetter))

        private fun <T> levelingStep(
            namePrefix: String,
            valueGetter: (LeveledTask) -> T,
            comparator: Comparator<in LeveledTask>
        ): (List<LeveledTask>) -> List<LeveledTask> =
            LevelingDecisionChainCompanionLevelingStepClosure(comparator, namePrefix, valueGetter)

        private fun dependencySuccessorsStep(namePrefix: String): (List<LeveledTask>) -> List<LeveledTask> =
            LevelingDecisionChainCompanionDependencySuccessorsStepClosure(namePrefix)
        private fun startToFinishLevelingStep(namePrefix: String): (List<LeveledTask>) -> List<LeveledTask> =
            LevelingDecisionChainCompanionStartToFinishLevelingStepClosure(namePrefix)

        /**
         * Puts a decision step and a start-to-finish link step ahead of the same criteria that
         * defaultLevelingChain uses.
         */
        fun defaultLevelingChainWithS2FSteps(
            ganttId: Long,
            countOfTasks: Int,
            percentagesOfPreservedDecisions: Long,
            maxCountOfPreservedDecisions: Long,
            options: LevelingOptions
        ): LevelingDecisionChain {
            // The share is truncated, then floored: 50 tasks at 5% gives 2.5, truncated to 2 and
            // raised to 10; 1000 tasks at 5% gives 50.
            val countOfPreservedDecisions = max(
                (countOfTasks * percentagesOfPreservedDecisions / 100.0).toLong(),
                MIN_COUNT_OF_PRESERVED_DECISIONS
            )
            // The cap is applied last, so with maxCountOfPreservedDecisions = 5 either 10 or 50
            // from above becomes 5.
            val decisionStep = DecisionStep(
                ganttId,
                min(
                    countOfPreservedDecisions,
                    maxCountOfPreservedDecisions
                )
            )
            // The same DecisionStep instance feeds the first step and is stored in the chain,
            // where getWinnersAndLosers adds each decision to it.
            return LevelingDecisionChain(
                ganttId = ganttId,
                steps = listOf(
                    LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure(decisionStep),
                    startToFinishLevelingStep("Gantt $ganttId - Dependency Start To Finish links"),
                    dependencySuccessorsStep("Gantt $ganttId - Dependency Successors"),
                    maxStep("Gantt $ganttId - Priority", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure2),
                    maxStep("Gantt $ganttId - Winner sequence", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure3),
                    booleanStep("Gantt $ganttId - Resolved", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure4),
                    booleanStep("Gantt $ganttId - Started", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure5),
                    minStep("Gantt $ganttId - Slack", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure6),
                    minStep("Gantt $ganttId - Keep close to parent", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure7),
                    minStep("Gantt $ganttId - DependentSlack", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure8),
                    minStep("Gantt $ganttId - Task start", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure9),
                    maxStep("Gantt $ganttId - Work", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure10),
                    minStep("Gantt $ganttId - Row ID", LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure11)
                ),
                options = options,
                decisionStep = decisionStep
            )
        }

        /**
         * Uses the same criteria in the same order as the S2F variant, without its first two
         * steps; there is no DecisionStep, so decisions are not recorded.
         */
        fun defaultLevelingChain(ganttId: Long, options: LevelingOptions) = LevelingDecisionChain(
            ganttId = ganttId,
            steps = listOf(
                dependencySuccessorsStep("Gantt $ganttId - Dependency Successors"),
                maxStep("Gantt $ganttId - Priority", LevelingDecisionChainCompanionDefaultLevelingChainClosure),
                maxStep("Gantt $ganttId - Winner sequence", LevelingDecisionChainCompanionDefaultLevelingChainClosure2),
                booleanStep("Gantt $ganttId - Resolved", LevelingDecisionChainCompanionDefaultLevelingChainClosure3),
                booleanStep("Gantt $ganttId - Started", LevelingDecisionChainCompanionDefaultLevelingChainClosure4),
                minStep("Gantt $ganttId - Slack", LevelingDecisionChainCompanionDefaultLevelingChainClosure5),
                minStep("Gantt $ganttId - Keep close to parent", LevelingDecisionChainCompanionDefaultLevelingChainClosure6),
                minStep("Gantt $ganttId - DependentSlack", LevelingDecisionChainCompanionDefaultLevelingChainClosure7),
                minStep("Gantt $ganttId - Task start", LevelingDecisionChainCompanionDefaultLevelingChainClosure8),
                maxStep("Gantt $ganttId - Work", LevelingDecisionChainCompanionDefaultLevelingChainClosure9),
                minStep("Gantt $ganttId - Row ID", LevelingDecisionChainCompanionDefaultLevelingChainClosure10)
            ),
            options = options
        )
    }

    /**
     * The GroupedTasks arguments are, in order: delayable tasks, undelayable tasks (including
     * those reached by propagation), and overloaded fixed-duration tasks for which
     * fixedDurationStartProvider(task, null) returns a value.
     */
    fun separateTasks(
        tasks: List<LeveledTask>,
        fixedDurationStartProvider: (LeveledTask, Long?) -> Long?,
        overloadedTaskPredicate: (LeveledTask) -> Boolean
    ): GroupedTasks {
        // Maps identity to task so successor references can be resolved. Successor identities that
        // match no task in this list are dropped by mapNotNull, and if two tasks share an identity
        // the last one wins.
        val ganttIds = tasks.associateBy(LeveledTask::identity)
        val undelayable = tasks.filterNot(options::mayBeDelayed)
        val allUndelayable = hashSetOf<LeveledTask>()
        allUndelayable += undelayable
        // Spread undelayability through links and successors until nothing new is added
        do {
            // Recomputed on every pass from the growing set. Because || short-circuits, a pass
            // that adds tasks through links skips the successor addAll, and those tasks are picked
            // up on the next pass.
            val undelayableBySF = allUndelayable.asSequence()
                .flatMap(LevelingDecisionChainSeparateTasksUndelayableBySFClosure)
                .mapNotNull(LevelingDecisionChainSeparateTasksUndelayableBySFClosure2(ganttIds))
                .toList()
            // A task becomes undelayable when any of its successors already is, so undelayability
            // moves back one successor level per pass.
            val undelayableBySuccessors = tasks.filter {
                it.successors.mapNotNull(ganttIds::get).any { task -> task in allUndelayable }
            }
        } while (allUndelayable.addAll(undelayableBySF) || allUndelayable.addAll(undelayableBySuccessors))

        // Selected using the undelayable set and the caller's overload predicate, then collected
        // into a mutable set so entries can be removed below.
        val overloadedFDtasks = tasks.asSequence()
            .filterNot(LevelingDecisionChainSeparateTasksOverloadedFdTasksClosure(allUndelayable))
            .filter(LevelingDecisionChainSeparateTasksOverloadedFdTasksClosure2(overloadedTaskPredicate))
            .toMutableSet()
        // A null start from the provider moves the task out of the overloaded group and into the
        // undelayable set.
        val undelayableFDtasks = overloadedFDtasks
            .filter { fixedDurationStartProvider.invoke(it, null) == null }
            .toSet()
        overloadedFDtasks.removeAll(undelayableFDtasks)
        if (undelayableFDtasks.isNotEmpty()) {
            logger.info {
                "Gantt #${this.ganttId}; Tasks ${undelayableFDtasks.printRowIds()} cannot be leveled due to " +
                        "overallocation with fixed duration."
            }
            allUndelayable.addAll(undelayableFDtasks)
        }

        // Delayable means outside both the undelayable set and the remaining overloaded
        // fixed-duration set; the list keeps the input order.
        return tasks.asSequence()
            .filterNot(LevelingDecisionChainSeparateTasksDelayableTasksClosure(allUndelayable))
            .filterNot(LevelingDecisionChainSeparateTasksDelayableTasksClosure2(overloadedFDtasks))
            .toList().let { delayableTasks ->
                GroupedTasks(
                    delayableTasks,
                    allUndelayable,
                    overloadedFDtasks
                )
            }
    }

    /**
     * Losers keep the input order minus the winners, and winners are listed in the order they were
     * admitted. The early returns record no decision and update no winner sequence.
     */
    fun getWinnersAndLosers(
        tasks: List<LeveledTask>,
        overallocation: OverallocationPeriod,
        availableCapacity: Double
    ): Pair<List<LeveledTask>, List<LeveledTask>> {
        val resourceAvailability = overallocation.units

        // A lone task that fits wins outright. An empty list fails this test and passes the next
        // one, because all() on an empty list is true, so it yields two empty lists.
        if (tasks.size == 1 && spentUnits(resourceAvailability, tasks.first(), overallocation) <= availableCapacity) {
            return tasks to emptyList()
        } else if (tasks.all { spentUnits(resourceAvailability, it, overallocation) > availableCapacity }) {
            return emptyList<LeveledTask>() to tasks
        }
        val winners = arrayListOf<LeveledTask>()
        val losers = tasks.toMutableList()
        // Candidates may later be narrowed to one step's output; tasks dropped by that narrowing
        // stay in losers.
        var remainingCandidates = tasks.toMutableList()
        var remainingCapacity = availableCapacity

        logger.debug { "Gantt #${this.ganttId}; Prioritizing tasks: ${tasks.printRowIds()}" }

        steps.iterator().let {
            // Throws NoSuchElementException if the chain has no steps.
            var step = it.next()

            // The current step is reused until it yields nothing or its winners need narrowing by the next one
            while (remainingCandidates.isNotEmpty() && remainingCandidates.minOf {
                    spentUnits(
                        resourceAvailability,
                        it,
                        overallocation
                    )
                } <= remainingCapacity) {
                val stepWinners = step.invoke(remainingCandidates)
                if (stepWinners.isEmpty()) {
                    if (it.hasNext()) {
                        step = it.next()
                        continue
                    } else {
                        break
                    }
                }
                val requiredSpace = stepWinners.sumOf { spentUnits(resourceAvailability, it, overallocation) }
                // The step's picks need more units than remain, so the candidates are narrowed to
                // them and the next step chooses among them. On the last step no narrowing is
                // possible, and the greedy fill below takes as many as fit.
                if (requiredSpace > remainingCapacity) {
                    logger.debug { "Gantt #${this.ganttId}; Need to prioritize tasks: ${stepWinners.printRowIds()} further." }
                    if (it.hasNext()) {
                        remainingCandidates = stepWinners.toMutableList()
                        step = it.next()
                        continue
                    }
                }
                // Greedy fill in the step's order. Example: with capacity 1.0 and step winners A
                // 0.6, B 0.5, C 0.4, A is admitted (0.4 left), B is skipped, and C is admitted
                // (0.0 left).
                val (spaceLeft, currentWinners) = stepWinners.fold(remainingCapacity to arrayListOf<LeveledTask>()) { (spaceLeft, currentWinners), task ->
                    val spentCapacity = spentUnits(resourceAvailability, task, overallocation)
                    // Because of the spaceLeft > 0 test, a zero-unit task is not admitted once
                    // capacity is used up exactly.
                    if (spaceLeft > 0 && spaceLeft >= spentCapacity) {
                        currentWinners.add(task)
                        (spaceLeft - spentCapacity) to currentWinners
                    } else {
                        spaceLeft to currentWinners
                    }
                }
                remainingCapacity = spaceLeft
                winners.addAll(currentWinners)
                losers.removeAll(currentWinners)
                remainingCandidates.removeAll(currentWinners)
                // A partial admission, or none, ends the ranking. When every step winner fits, the
                // loop repeats with the same step on the remaining candidates while the cheapest
                // of them still fits.
                if (currentWinners.isEmpty() || currentWinners.size < stepWinners.size) break
            }
        }
        logger.debug { "Gantt #${this.ganttId}; Winners: ${winners.printRowIds()}, Losers: ${losers.printRowIds()}" }
        // Stores sets of row IDs, so duplicate row IDs collapse into one entry.
        decisionStep?.addDecision(winners.map { it.rowId }.toSet() to losers.map { it.rowId }.toSet())
        // Each winner receives the final list of losers.
        winners.forEach { it.updateWinnerSequence(losers) }
        return winners to losers
    }

    /**
     * Gives the units a task occupies during the overallocation period, for both the shortcut
     * checks and the greedy fill.
     */
    fun spentUnits(
        availableUnits: Double,
        task: LeveledTask,
        overallocation: OverallocationPeriod
    ): Double = if (task.isFixedDuration) {
        // Fixed-duration tasks must carry nodeAssigmentDetails, or !! throws. Their units are the
        // percentage from percentsProvider times the capacity at the period start, divided by 100:
        // 50 and 4.0 give 2.0. Other tasks use their max capacity capped by the period's units:
        // units 3.0 and maxCapacity 5.0 give 3.0.
        val (_, percentsProvider, availabilityIndex) = task.nodeAssigmentDetails!!
        percentsProvider(overallocation.start, overallocation.finish, task.finish) *
                availabilityIndex.getCapacityAt(overallocation.start) / 100
    } else min(availableUnits, task.maxCapacity)
}
