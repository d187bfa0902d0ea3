package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.storage.id.GanttId

/**
 * A row's leveling delay, looked up by the row's gantt item; null when it has none.
 */
internal class PriorityBasedLevelerGetOriginalScheduleLevelingDelayProviderClosure(
  private val delays: Map<GanttId, Long>,
  private val ctx: LevelingContext
) : (Long) -> Long? {
  /**
   * The row id is first turned into its gantt item; an item with no entry in delays gives null.
   */
  override fun invoke(rowId: Long): Long? = delays[ctx.itemIdResolver.toGanttItem(rowId)]
}
