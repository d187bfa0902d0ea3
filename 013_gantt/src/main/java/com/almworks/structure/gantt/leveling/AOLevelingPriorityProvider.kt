/*
 * Reads the stored leveling priorities of one Gantt from BarAttributesAO records and keys them by
 * structure row id.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.integers.LongObjMap
import com.almworks.integers.LongSizedIterable
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOHelper.whereEq
import com.almworks.structure.commons.db.AOHelper.whereNotNull
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import com.almworks.structure.gantt.storage.id.GanttId

class AOLevelingPriorityProvider(private val aoHelper: AOHelper, private val ganttId: Long) {

  /**
   * Loads every record of this Gantt that has a priority, in a single query. For each row, it
   * resolves the GanttId through idProvider and looks up the record by the serialized id. If a
   * priority is found, it stores an IntLevelingPriority under the row id. Rows that have no id or
   * no record are left out of the map.
   */
  fun getLevelingPriorities(rows: LongSizedIterable, idProvider: (Long) -> GanttId?): LongObjMap<LevelingPriority?> {
    val aos = aoHelper.find(
      BarAttributesAO::class.java,
      whereEq("C_GANTT_ID", ganttId),
      whereNotNull("C_LEVELING_PRIORITY")
    )
    if (aos.isEmpty())
      // When the Gantt has no priorities at all, the rows are never walked.
      return EMPTY_PRIORITIES_MAP
    // If two records share an itemId, associateBy keeps the last one.
    val aoMap = aos.associateBy { it.itemId }
    val result = LongObjHppcOpenHashMap.createForAdd<LevelingPriority?>(aos.size)
    rows.forEach {
      val rowId = it.value()
      idProvider(rowId)?.let { id ->
        aoMap[id.serialize()]?.levelingPriority?.let {
          result.put(rowId, IntLevelingPriority(it))
        }
      }
    }
    return result
  }

}
