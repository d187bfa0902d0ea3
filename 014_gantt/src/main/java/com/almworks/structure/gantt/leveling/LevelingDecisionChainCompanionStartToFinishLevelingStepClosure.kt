/*
 * Picks each task that has an outgoing start-to-finish link and none of whose incoming
 * start-to-finish nodes is in the list. The pick is logged when it is not empty.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug

internal class LevelingDecisionChainCompanionStartToFinishLevelingStepClosure(private val namePrefix: String) : (List<LeveledTask>) -> List<LeveledTask> {

    override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> {
        // The identities go into a set so each membership check in the filter is a hash lookup.
        val taskRowsIds = tasks.map { it.identity }.toSet()
        return tasks.asSequence()
            .filter { it.hasOutStartToFinishLink && it.incomingByStartToFinishNodes.all { id -> id !in taskRowsIds } }
            .toList().apply {
                if (isNotEmpty()) {
                    LevelingDecisionChain.logger.debug { "$namePrefix; Chose ${this.printRowIds()} of ${tasks.printRowIds()}" }
                }
            }
    }

}
