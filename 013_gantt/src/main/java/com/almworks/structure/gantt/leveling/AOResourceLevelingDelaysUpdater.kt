/*
 * Applies a leveling Store change to one gantt's persisted delay map and returns a RESTORE change
 * that undoes it. All reads and writes happen inside a single LevelingDelayIO.update pass, which
 * loads, mutates and saves the bean. After that, the gantt is recorded as changed in the item
 * tracker. Map keys are serialized GanttIds, and Long.MIN_VALUE marks a cleared delay.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.action.data.LevelingChangeType
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.storage.id.GanttId
import com.google.common.base.Preconditions

class AOResourceLevelingDelaysUpdater(private val ganttId: Long,
                                      private val itemTracker: ItemTracker,
                                      aoHelper: AOHelper,
                                      private val idFactory: GanttIdFactory) : LevelingDelaysUpdater {
    private val levelingDelayIO = LevelingDelayIO(ganttId, aoHelper)

    override fun updateDelays(change: ResourceLevelingDataChange.Store): ResourceLevelingDataChange.Store {
        val reverseUpdate = mutableMapOf<GanttId, Long>()
        val reverseRemove = mutableListOf<GanttId>()
        val reverseClear = mutableListOf<GanttId>()
        // The old values of removed keys are captured before their entries are deleted, so that
        // the inverse can put them back as updates or clears.
        levelingDelayIO.update { bean ->
            val remove = change.remove
            // Long.MIN_VALUE marks a cleared delay
            val (clear, update) = bean.delays.map { (k, v) -> GanttId.parse(k) to v }
                    .filter { remove.contains(it.first) }
                    .partition { it.second == Long.MIN_VALUE }
            reverseUpdate.putAll(update)
            reverseClear.addAll(clear.map { it.first })
            bean.delays.keys.removeAll(remove.map { it.serialize() })
            // Clears are written as Long.MIN_VALUE. If a key appears in both update and clear, the
            // clear wins because the right operand of the map plus overrides the left.
            val map = change.update + change.clear.associateWith { Long.MIN_VALUE }
            for ((k, v) in map) {
                Preconditions.checkArgument(v != 0L, "zero delays are not allowed here")
                // put returns the previous value: an absent key (null) is undone by a remove, an
                // old 3 replaced by 5 is undone by update 3, and an old MIN_VALUE is undone by a
                // clear.
                bean.delays.put(k.serialize(), v)?.let { oldValue ->
                    if (oldValue == Long.MIN_VALUE) {
                        reverseClear += k
                    } else {
                        reverseUpdate[k] = oldValue
                    }
                }
                        ?: reverseRemove.add(k)
            }
        }
        itemTracker.recordChange(idFactory.gantt(ganttId))
        return ResourceLevelingDataChange.Store(ganttId, LevelingChangeType.RESTORE, reverseClear, reverseRemove, reverseUpdate)
    }
}
