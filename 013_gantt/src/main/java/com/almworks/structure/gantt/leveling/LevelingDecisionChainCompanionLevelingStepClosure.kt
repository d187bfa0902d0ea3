/*
 * Narrows a list of leveled tasks to those whose extracted value wins under a supplied comparison,
 * and keeps every task tied at the best value. A fold carries the best value so far, starting from
 * initial, together with one mutable winner list. When the winners are fewer than the input, the
 * step logs them and returns them. Otherwise it returns an empty list to show that this step told
 * no tasks apart.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.log.debug

internal class LevelingDecisionChainCompanionLevelingStepClosure(
    private val initial: Any?,
    private val valueGetter: Function1<LeveledTask, Any?>,
    private val isWinnerValue: Function2<Any?, Any?, Boolean>,
    private val namePrefix: String
) : Function1<List<LeveledTask>, List<LeveledTask>> {

    override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> {
        val (winnerValue, winners) = tasks.fold(
            initial to mutableListOf<LeveledTask>()
        ) { (bestValue, bestWinners), nextTask ->
            val taskValue = valueGetter(nextTask)

            when {
                // Found new value
                isWinnerValue(taskValue, bestValue) -> {
                    // The same list is reused across fold steps, and clearing it drops earlier
                    // ties at a worse value. Example with a max comparison, initial 0 and values
                    // 3, 5, 5: the winners become [t1], then [t2], then [t2, t3].
                    bestWinners.clear()
                    bestWinners.add(nextTask)

                    taskValue to bestWinners
                }
                // Value is the same, a new candidate
                taskValue == bestValue -> {
                    bestWinners.add(nextTask)

                    taskValue to bestWinners
                }
                // Value is not the chosen one
                else -> {
                    bestValue to bestWinners
                }
            }
        }

        // An empty input, or one where every task ties, gives equal counts, so an empty list is
        // returned instead.
        return if (winners.count() < tasks.count()) {
            debug(LevelingDecisionChain.logger) { "$namePrefix; Chose ${winners.printRowIds()} of ${tasks.printRowIds()} with value: $winnerValue" }
            winners
        } else {
            listOf()
        }
    }
}
