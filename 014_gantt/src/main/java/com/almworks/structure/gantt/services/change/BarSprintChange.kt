/*
 * Records moving a row between sprints by sprint id, with sprint names carried only for the
 * description. inverse swaps both the ids and the names so the undo message names the right
 * sprint.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
class BarSprintChange(
    val rowId: Long,
    val newValue: Long?,
    val oldValue: Long?,
    private val newSprintName: String?,
    private val oldSprintName: String?
): GanttChange {
  override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
      visitor.visitBarSprintChange(this)

  override fun inverse(): BarSprintChange = BarSprintChange(
      rowId = rowId,
      newValue = oldValue,
      oldValue = newValue,
      oldSprintName = newSprintName,
      newSprintName = oldSprintName
  )

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val rowDescription = rowDescriptionProvider.getDescription(rowId)
    // A null or non-positive id is described as the backlog. For example, newValue 0 gives the
    // backlog message, while 42 gives the sprint message with newSprintName, which may itself be
    // null.
    return if (newValue != null && newValue > 0) {
      i18n.getText("s.gantt.change.sprint", rowDescription, newSprintName)
    } else {
      i18n.getText("s.gantt.change.sprint.backlog", rowDescription)
    }
  }
}
