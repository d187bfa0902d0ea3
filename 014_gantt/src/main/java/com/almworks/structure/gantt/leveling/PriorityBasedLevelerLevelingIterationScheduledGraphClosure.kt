/*
 * Exposes LevelingDelays.get as the delay lookup passed to the scheduler.
 */
package com.almworks.structure.gantt.leveling

internal class PriorityBasedLevelerLevelingIterationScheduledGraphClosure(private val delays : LevelingDelays) : (Long) -> Long? {
    override fun invoke(timestamp: Long): Long? = delays.get(timestamp)
}
