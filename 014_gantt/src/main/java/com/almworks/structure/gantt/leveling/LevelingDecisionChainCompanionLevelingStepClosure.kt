/*
 * Keeps the tasks that the comparator ranks highest, ties included. It returns them only when at
 * least one task is dropped; otherwise it returns an empty list.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug

internal class LevelingDecisionChainCompanionLevelingStepClosure(private val comparator: Comparator<in LeveledTask>,
                   // only for logging
                   private val namePrefix: String,
                   private val valueGetter: (LeveledTask) -> Any?) : (List<LeveledTask>) -> List<LeveledTask> {
    override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> {
        val ready = ArrayList<LeveledTask>()
        for (t in tasks) {
            if (ready.isEmpty()) {
                ready.add(t)
            } else {
                // Every task in ready compares equal to ready[0], so comparing against it alone is
                // enough. For values 3, 5, 5 this yields [5, 5].
                val compare = comparator.compare(t, ready[0])
                if (compare > 0) {
                    ready.clear()
                    ready.add(t)
                } else if (compare == 0) {
                    ready.add(t)
                }
            }
        }
        // If all tasks tie, nothing was dropped and the result is empty. For empty input, 0 < 0 is
        // false, so ready[0] is never read.
        return if (ready.size < tasks.size) {
            LevelingDecisionChain.logger.debug {
                "$namePrefix; " +
                        "Chose ${ready.printRowIds()} of ${tasks.printRowIds()}" +
                        " with value: ${valueGetter(ready[0])}"
            }
            ready
        } else {
            emptyList()
        }
    }
}
