/*
 * Narrows a task list to the tasks that no task in the list names as a successor. It returns an
 * empty list when that narrowing removes nothing.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug

internal class LevelingDecisionChainCompanionDependencySuccessorsStepClosure(internal val namePrefix: String) : (List<LeveledTask>) -> List<LeveledTask> {

    override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> {
        val successors = tasks.flatMap { it.successors }.toSet()
        // For example, if A lists B as a successor, then successors is {B} and chosen is [A].
        // Since 1 < 2, [A] is kept. Empty input gives null here, because 0 < 0 is false.
        val chosen = tasks.filter { it.identity !in successors }.takeIf { it.size < tasks.size }
        return when {
            chosen != null -> {
                // If every task is another task's successor, chosen is empty but not null, so it
                // is returned without logging.
                if (chosen.isNotEmpty()) LevelingDecisionChain.logger.debug(
                    LevelingDecisionChainCompanionDependencySuccessorsStepSpecialInlinedAlsoLambda1x1(chosen, namePrefix, tasks))
                chosen
            }
            else -> {
                // no task is a successor of another one
                emptyList()
            }
        }
    }

}
