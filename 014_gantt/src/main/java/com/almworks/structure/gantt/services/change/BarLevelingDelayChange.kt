/*
 * Records a change to one row's leveling delay as new and old nullable values, dispatches to
 * visitBarLevelingDelayChange, and inverts by swapping them.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
class BarLevelingDelayChange(
    val rowId: Long,
    val newValue: Long?,
    val oldValue: Long?
): GanttChange {
  override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>) =
      visitor.visitBarLevelingDelayChange(this)

  /**
   * Named arguments matter because the constructor takes newValue before oldValue.
   */
  override fun inverse(): BarLevelingDelayChange = BarLevelingDelayChange(
      rowId = rowId,
      newValue = oldValue,
      oldValue = newValue
  )

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val rowDesc = rowDescriptionProvider.getDescription(rowId)
    // The message names only the row, not the delay values.
    return i18n.getText("s.gantt.change.levelingDelay", rowDesc)
  }
}
