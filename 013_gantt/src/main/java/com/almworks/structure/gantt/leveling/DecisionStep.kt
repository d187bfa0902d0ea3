/*
 * Caches leveling decisions for one gantt and replays them when the same rows come back.
 * addDecision files a pair of row-id sets under the sum and count of their union; apply rebuilds
 * that key from the tasks' row ids and returns the tasks listed in the second set.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug
import com.google.common.collect.Sets

class DecisionStep(
    val ganttId: Long,
    private val maxCountOfDecisions: Long
) {
    // Evicts the oldest entries once more than maxCountOfDecisions are stored
    private val decisions = object : LinkedHashMap<StepHash, MutableList<Pair<Set<Long>, Set<Long>>>>() {
        override fun removeEldestEntry(eldest: Map.Entry<StepHash, MutableList<Pair<Set<Long>, Set<Long>>>>?): Boolean {
            return this.size > maxCountOfDecisions
        }
    }

    fun apply(tasks: List<LeveledTask>): List<LeveledTask> {
        val taskRowsIds = tasks.map(LeveledTask::rowId).toSet()
        // Rows {3, 5} give key (8, 2). Other row sets with the same sum and size share that key,
        // so containsAll picks only a decision whose rows are all present.
        decisions[StepHash(taskRowsIds.sum(), taskRowsIds.size)]?.firstOrNull {
            taskRowsIds.containsAll(Sets.union(it.first, it.second))
        }?.let { decision ->
            return tasks.filter { task -> task.rowId in decision.second }
                .also { result ->
                    if (result.isNotEmpty()) {
                        LevelingDecisionChain.logger.debug(DecisionStepApplyInlinedAlsoLambda1(result, this, tasks))
                    }
                }
        }
        // Reached only when no stored decision fits these tasks.
        return emptyList()
    }

    fun addDecision(decision: Pair<Set<Long>, Set<Long>>) {
        val tasks = Sets.union(decision.first, decision.second)
        decisions.computeIfAbsent(StepHash(tasks.sum(), tasks.size)) {
            mutableListOf()
        }.add(decision)
    }
}
