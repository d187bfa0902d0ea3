/*
 * Describes moving a row's bar into a sprint or to the backlog, building the forward and undo
 * texts from the row's description and a message key chosen by sprintId.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

data class BacklogMoveAction(
    override val rowId: Long,
    val rapidViewId: Long,
    val sprintId: Long,
    val sprintName: String?
) : BarUserAction {
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        rowDescriptionProvider.getDescription(rowId)
            .let {
                // A sprintId of 0 stands for the backlog, so that message takes only the row
                // description. Any other id also passes sprintName, which may be null.
                if (sprintId == 0L) {
                    i18n.getText("s.gantt.change.sprint.backlog", it)
                } else {
                    i18n.getText("s.gantt.change.sprint", it, sprintName)
                }
            }


    override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        rowDescriptionProvider.getDescription(rowId)
            .let {
                if (sprintId == 0L) {
                    i18n.getText("s.gantt.change.sprint.backlog.undo", it)
                } else {
                    i18n.getText("s.gantt.change.sprint.backlog", it)
                }
            }
}
