package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.attributes.FieldScreenValidator
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.user.ApplicationUser
import kotlin.reflect.KClass

/**
 * Sets a user field of the row's issue (the assignee, or a user custom field) to the user of the given name, as the
 * resource change of a gantt whose resources are users; the undo sets the user it had before.
 */
class JiraSetAssigneeChangeHandler(rowManager: RowManager,
                                   issueService: IssueService,
                                   fieldScreenValidator: FieldScreenValidator,
                                   itemResolver: ItemResolver,
                                   issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
                                   eventBridge: IssueEventBridge,
                                   ganttManager: GanttManager,
                                   ganttDarkFeatures: GanttDarkFeatures) :
    AbstractJiraSetFieldChangeHandler<SetJiraAssigneeChange>(rowManager, issueService, fieldScreenValidator,
      itemResolver, issueFieldAttributeRegistry, eventBridge, ganttManager, ganttDarkFeatures) {

  override val changeType: KClass<SetJiraAssigneeChange> = SetJiraAssigneeChange::class

  /**
   * The name of the user the field holds now; none when the row is not an issue or the field is not configured.
   */
  override fun readValue(rowId: Long, spec: AttributeSpec<*>, context: AttributeChangeContext<AppliedEffectBatch>): String? {
    // A failed lookup (not an issue row, or the field not configured) reads as null. The undo then
    // carries a null user name.
    val (field, issue) = getJiraRowInfo(rowId, spec, GanttAttribute.RESOURCE.i18nKey).result ?: return null
    // A custom field whose value is not an ApplicationUser reads as no user.
    val user = if (field is CustomField) issue.getCustomFieldValue(field) as? ApplicationUser else issue.assigneeUser
    // The undo holds the user's name, not a key.
    return user?.name
  }

  override fun extractParams(change: SetJiraAssigneeChange): ChangeParams =
    ChangeParams(change.rowId, change.spec, change.userName, GanttAttribute.RESOURCE)

  /**
   * copy keeps the row and spec, so the undo sets the same field back to the old name. A null old
   * name is kept as null.
   */
  override fun createRevertChange(change: SetJiraAssigneeChange, oldValue: String?): SetJiraAssigneeChange =
    change.copy(userName = oldValue)
}
