package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug
import com.google.common.collect.Sets

class DecisionStep(val ganttId: Long, private val maxCountOfDecisions: Long) {
    /**
     * Decisions made at this step, keyed by a hash of the competing tasks
     * (sum of their row ids and their count). Each decision is a pair of
     * row id sets; the oldest keys are evicted beyond maxCountOfDecisions.
     */
    private val decisions = object : LinkedHashMap<StepHash, MutableList<Pair<Set<Long>, Set<Long>>>>() {
        // Eviction follows insertion order, so once the count passes maxCountOfDecisions the
        // oldest key is dropped.
        override fun removeEldestEntry(eldest: Map.Entry<StepHash, MutableList<Pair<Set<Long>, Set<Long>>>>?) =
            size > maxCountOfDecisions
    }

    /**
     * Returns the tasks in the second set of the first stored decision covering the given tasks,
     * or an empty list, and logs the choice
     */
    fun apply(tasks: List<LeveledTask>): List<LeveledTask> {
        val taskRowsIds = tasks.map { it.rowId }.toSet()
        // Sum and count can collide, e.g. rows {1,4} and {2,3} share key (5,2), so each stored
        // decision is also checked to lie within the given tasks.
        val decision = decisions[StepHash(taskRowsIds.sum(), taskRowsIds.size)]?.firstOrNull { (winners, losers) ->
            taskRowsIds.containsAll(Sets.union(winners, losers))
        } ?: return emptyList()
        val (_, losers) = decision
        val outCompetitors = tasks.filter { it.rowId in losers }
        if (outCompetitors.isNotEmpty()) {
            LevelingDecisionChain.logger.debug { "Gantt $ganttId - Decision Step; Chose ${outCompetitors.printRowIds()} of ${tasks.printRowIds()}" }
        }
        return outCompetitors
    }

    fun addDecision(decision: Pair<Set<Long>, Set<Long>>) {
        val (winners, losers) = decision
        val key = Sets.union(winners, losers)
        // Decisions with the same key are appended, and apply uses the first matching one.
        decisions.computeIfAbsent(StepHash(key.sum(), key.size)) { mutableListOf() }
            .add(decision)
    }
}
