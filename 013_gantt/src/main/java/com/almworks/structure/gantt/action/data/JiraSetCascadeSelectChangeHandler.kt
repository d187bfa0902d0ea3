package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.attributes.FieldScreenValidator
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.customfields.manager.OptionsManager
import com.atlassian.jira.issue.customfields.option.Option
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.Field
import kotlin.reflect.KClass

/**
 * Sets a cascading select field of the row's issue to an option (a child option with its parent), as the resource
 * change of a gantt whose resources are such options; no option clears the field. The undo sets the option it had.
 */
class JiraSetCascadeSelectChangeHandler(rowManager: RowManager,
                                        issueService: IssueService,
                                        fieldScreenValidator: FieldScreenValidator,
                                        itemResolver: ItemResolver,
                                        issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
                                        eventBridge: IssueEventBridge,
                                        ganttManager: GanttManager,
                                        ganttDarkFeatures: GanttDarkFeatures,
                                        private val optionsManager: OptionsManager) :
    AbstractJiraChangeHandler<SetJiraCascadeSelectChange>(rowManager, issueService, fieldScreenValidator, itemResolver,
      issueFieldAttributeRegistry, eventBridge, ganttManager, ganttDarkFeatures) {

  override val changeType: KClass<SetJiraCascadeSelectChange> = SetJiraCascadeSelectChange::class

  override suspend fun handle(
    change: SetJiraCascadeSelectChange,
    context: AttributeChangeContext<AppliedEffectBatch>
  ): Result<SetJiraCascadeSelectChange> {
    val attributeKey = change.ganttAttribute.i18nKey
    val jiraInfoResult = getJiraRowInfo(change.rowId, change.spec, attributeKey)
    // On failure, the lookup error is returned as this change's failure and the issue is not
    // touched.
    val (field, issue) = jiraInfoResult.result ?: return jiraInfoResult.castToFail()
    // Read before the update, so the undo holds the value the field had beforehand.
    val oldOptionId = readOptionId(field, issue)
    // With no id, or an id for which no option is found, option is null and the field is cleared.
    val option = change.optionId?.let { optionsManager.findByOptionId(it) }
    val parent = option?.parentOption
    // the parent option under the field's id, the child under "<id>:1"
    val params: Map<String, Array<out String?>> = when {
      // A single null value under the field's id clears the field.
      option == null -> mapOf(field.id to arrayOf<String?>(null))
      // A top-level option has no parent, so only the field's own key is sent.
      parent == null -> mapOf(field.id to arrayOf(option.optionId.toString()))
      else -> mapOf(field.id to arrayOf(parent.optionId.toString()), "${field.id}:1" to arrayOf(option.optionId.toString()))
    }
    // The undo is built only when the issue update succeeds. It holds the old option id, and a
    // null id clears the field.
    return applyIssueUpdate(issue, field.name, attributeKey, createIssueInputParameters(params), context.ganttId)
      .flatMap { Result.success(change.copy(optionId = oldOptionId)) }
  }

  /**
   * The option the field holds: its child option when one is chosen, else its parent option.
   */
  private fun readOptionId(field: Field, issue: Issue): Long? {
    val value = (field as? CustomField)?.let { issue.getCustomFieldValue(it) } as? Map<*, *> ?: return null
    // A cascading select value maps the null key to the parent option and "1" to the child. For
    // example, {null: A, "1": B} gives B's id, while {null: A} gives A's.
    return ((value["1"] ?: value[null]) as? Option)?.optionId
  }
}
