/*
 * Keeps a per-item map of leveling delays, seeded from an initial map, and moves the delays of a
 * batch of leveled tasks so that each task starts at its new point. update saves the values it
 * replaced, so a following restorePreviousDelays can undo exactly that batch. A second update
 * overwrites the saved values.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.GanttGraph
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.storage.id.GanttId

class LevelingDelays(private val graph: GanttGraph, initialDelays: Map<GanttId, Long?>) {
    private val delays = HashMap<GanttId, Long?>(initialDelays)
    /**
     * Maps each id to the value the last update replaced. Null means the id had no entry or held
     * null, and restore then removes it.
     */
    private var previousDelays = mapOf<GanttId, Long?>()

    operator fun get(itemId: GanttId) = delays[itemId]

    operator fun get(rowId: Long) = graph[rowId]?.let { get(it.identity) }

    fun set(itemId: GanttId, value: Long?) = delays.put(itemId, value)

    fun toMap(): Map<GanttId, Long?> = delays

    internal fun update(levelingStart: Long, tasks: Collection<LeveledTask>,
               overloadedTaskStartProvider: (LeveledTask) -> Long?) {
        this.previousDelays = tasks.map { loser ->
            var currentLevelingDelay: Long = get(loser.identity) ?: 0

            val loserNode: Node = graph[loser.rowId]!!

            val fixedDurationStart = overloadedTaskStartProvider(loser)
            val newStart: Long = fixedDurationStart ?: loserNode.resourceScheduler.adjustStart(levelingStart)

            // The delay grows by the calendar distance from the task's current start to its new
            // start. For example, an existing delay of 0 plus a two-hour distance gives 7200000.
            val diffOfDelays: Long = loserNode.calendarScheduler.diff(loser.start, newStart).toMillis()
            currentLevelingDelay += diffOfDelays
            // set returns the value that put replaced, and that value is what gets saved for
            // restore.
            loser.identity to set(loser.identity, currentLevelingDelay)
        }.toMap()
    }

    fun restorePreviousDelays() {
        for ((loserId, oldLevelingDelay) in previousDelays) {
            if (oldLevelingDelay != null) {
                set(loserId, oldLevelingDelay)
            } else {
                delays.remove(loserId)
            }
        }
        previousDelays = emptyMap()
    }

}
