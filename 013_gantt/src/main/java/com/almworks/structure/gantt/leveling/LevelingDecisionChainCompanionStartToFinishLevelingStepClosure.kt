/*
 * Keeps the tasks that have an outgoing start-to-finish link and that no other task in the same
 * list reaches by such a link. When the result is not empty, it logs the result together with the
 * input.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug

internal class LevelingDecisionChainCompanionStartToFinishLevelingStepClosure(
    private val namePrefix: String
) : Function1<List<LeveledTask>, List<LeveledTask>> {

    override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> {
        // The identities go into a set so that each incoming-node check is a hash lookup rather
        // than a scan of the list.
        val taskRowsIds = tasks.map { it.identity }.toSet()

        return tasks.asSequence()
            .filter(LeveledTask::hasOutStartToFinishLink)
            // drop tasks that are themselves reached by a start-to-finish link from one of the given tasks
            .filterNot { task -> task.incomingByStartToFinishNodes.any { taskRowsIds.contains(it) } }
            .toList()
            .also {
                // An empty result is returned without logging.
                if (it.isNotEmpty()) {
                    debug(
                        LevelingDecisionChain.logger,
                        LevelingDecisionChainCompanionStartToFinishLevelingStepSpecialInlinedAlsoLambda1x1(it, this, tasks)
                    )
                }
            }
    }
}
