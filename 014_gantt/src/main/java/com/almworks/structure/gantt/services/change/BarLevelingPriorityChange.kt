/*
 * Records a change to a row's leveling priority, dispatches to visitBarLevelingPriorityChange, and
 * inverts by swapping new and old values. A null new value means the priority was cleared.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
class BarLevelingPriorityChange(
    val rowId: Long,
    val newValue: Int?,
    val oldValue: Int?
): GanttChange {
  override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>) =
      visitor.visitBarLevelingPriorityChange(this)

  override fun inverse() = BarLevelingPriorityChange(
      rowId = rowId,
      newValue = oldValue,
      oldValue = newValue
  )

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val rowDescription = rowDescriptionProvider.getDescription(rowId)
    // A null newValue selects the clear message. Otherwise the priority is passed as text, so 3
    // becomes the string "3".
    return if (newValue != null) {
      i18n.getText("s.gantt.change.leveling-priority", rowDescription, newValue.toString())
    } else {
      i18n.getText("s.gantt.change.leveling-priority.clear", rowDescription)
    }
  }
}
