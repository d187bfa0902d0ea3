/*
 * Groups visible milestone bars by each of their group rows, keeping the earliest and latest
 * milestone start timestamp per group row id. collect creates an entry with of the first time a
 * group row appears and widens it with update after that.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.integers.LongObjMap
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar

/**
 * Stores earliest and latest date among milestones
 */
class MilestoneTimestamps(var earliest: Long, var latest: Long) {

  fun update(timestamp: Long) {
    earliest = earliest.coerceAtMost(timestamp)
    latest = latest.coerceAtLeast(timestamp)
  }

  companion object {
    @JvmStatic
    fun of(timestamp: Long) = MilestoneTimestamps(timestamp, timestamp)

    @JvmStatic
    fun collect(visibleBars: Collection<GanttBar>): LongObjMap<MilestoneTimestamps> {
      val groupIdToMilestones = LongObjHppcOpenHashMap<MilestoneTimestamps>()
      visibleBars.asSequence()
        .filter { it.barType === BarType.MILESTONE }
        .iterator()
        .forEach { bar ->
          bar.groupRows.forEach {
            val groupRowId = it.value()
            // If update returns, put is skipped. Example: starts 5 then 3 give (5,5) from of, then
            // update widens it to earliest 3, latest 5.
            groupIdToMilestones[groupRowId]?.update(bar.startTimestamp) ?: groupIdToMilestones.put(groupRowId, of(bar.startTimestamp))
          }
        }

      return groupIdToMilestones
    }
  }
}
