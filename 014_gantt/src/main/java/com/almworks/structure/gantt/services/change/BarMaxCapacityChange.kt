/*
 * Records a change to a row's maximum capacity as nullable doubles, dispatches to
 * visitBarMaxCapacityChange, and inverts by swapping the values. A null new value describes the
 * capacity as cleared.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
class BarMaxCapacityChange(
    val rowId: Long,
    val newValue: Double?,
    val oldValue: Double?
): GanttChange {
  override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
      visitor.visitBarMaxCapacityChange(this)

  override fun inverse(): BarMaxCapacityChange = BarMaxCapacityChange(
      rowId = rowId,
      newValue = oldValue,
      oldValue = newValue
  )

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val rowDescription = rowDescriptionProvider.getDescription(rowId)
    return if (newValue != null) {
      // Unlike the priority message, the new value is passed as a Double and is not converted to a
      // string first.
      i18n.getText("s.gantt.change.max-capacity-changed-to", rowDescription, newValue)
    } else {
      i18n.getText("s.gantt.change.max-capacity.clear", rowDescription)
    }
  }
}
