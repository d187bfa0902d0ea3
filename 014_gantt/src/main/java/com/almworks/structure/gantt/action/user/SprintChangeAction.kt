/*
 * Describes moving a row's bar to a sprint on a board, with the row description as the first text
 * argument. Sprint id 0 switches both descriptions to backlog keys.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

data class SprintChangeAction(override val rowId: Long,
  val rapidViewId: Long,
  val sprintId: Long,
  val sprintName: String?,
  val forceAutoScheduling: Boolean?
) : BarUserAction {

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val bpd = rowDescriptionProvider.getDescription(rowId)
    // sprint id 0 stands for the backlog
    if (sprintId == 0L) {
      return i18n.getText("s.gantt.change.sprint.backlog", bpd)
    }
    // A missing name falls back to the id, so sprint 42 shows as "Sprint ID [42]".
    val actualSprintName = sprintName ?: "Sprint ID [$sprintId]"
    return i18n.getText("s.gantt.change.sprint", bpd, actualSprintName)
  }

  override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val bpd = rowDescriptionProvider.getDescription(rowId)
    if (sprintId == 0L) {
      return i18n.getText("s.gantt.change.sprint.backlog.undo", bpd)
    }
    // Undo text omits the sprint name, so a null name only affects the forward description.
    return i18n.getText("s.gantt.change.sprint.undo", bpd)
  }
}
