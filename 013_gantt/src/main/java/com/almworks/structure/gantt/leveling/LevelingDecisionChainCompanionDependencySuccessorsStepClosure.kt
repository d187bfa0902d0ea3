package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug

// Keeps only tasks that are not successors of another task in the list; empty if none is filtered out
internal class LevelingDecisionChainCompanionDependencySuccessorsStepClosure(internal val namePrefix: String) : (List<LeveledTask>) -> List<LeveledTask> {
    override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> {
        // Successor identities are pooled into a set so each membership test below is a hash
        // lookup.
        val allSuccessors = tasks.flatMap { it.successors }.toSet()

        val winners = tasks.filterNot { allSuccessors.contains(it.identity) }
            .let { if (it.size < tasks.size) it else null }

        // Logs only when some tasks were dropped and at least one remains.
        if (winners != null && winners.isNotEmpty()) {
            LevelingDecisionChain.logger.debug(
                LevelingDecisionChainCompanionDependencySuccessorsStepSpecialInlinedAlsoLambda1x1(winners, this, tasks)
            )
        }

        return winners.orEmpty()
    }
}
