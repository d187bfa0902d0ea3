/*
 * Checks whether an issue update may set the requested fields, and returns any problems as an
 * error collection rather than throwing. It builds the issue's edit-screen renderer and checks the
 * schedule-issues permission when a due date is being set. It then gathers the ids of fields shown
 * for this issue and reports each known orderable field in the request that is missing from that
 * set. An empty collection means the update may go ahead.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.util.JiraComponents
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory
import com.atlassian.jira.issue.operation.IssueOperation
import com.atlassian.jira.issue.operation.IssueOperations
import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.I18nHelper
import com.atlassian.jira.util.SimpleErrorCollection

class FieldScreenValidatorImpl(private val fieldManager: FieldManager, private val fieldScreenRendererFactory: FieldScreenRendererFactory, private val i18n: I18nHelper) : FieldScreenValidator {
    override fun validateEdit(issue: Issue, iip: IssueInputParameters): ErrorCollection {
        val errors = SimpleErrorCollection()
        val actionParameters = iip.actionParameters
        // No requested fields means nothing to check, so an error-free collection is returned
        // before any renderer or permission lookup is done.
        if (actionParameters == null || actionParameters.isEmpty())
            return errors

        val fieldScreenRenderer = fieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.EDIT_ISSUE_OPERATION as IssueOperation)
        if (fieldScreenRenderer == null) {
            errors.addErrorMessage(i18n.getText("s.gantt.update.no-renderer"))
            return errors
        }

        // Setting the due date needs the schedule-issues permission; without it the method stops
        // at this single error and skips the per-field checks.
        if (actionParameters.containsKey("duedate")) {
            val permissionManager = JiraComponents.getPermissionManager()
            if (!permissionManager.hasPermission(ProjectPermissions.SCHEDULE_ISSUES, issue, StructureAuth.getUser())) {
                errors.addErrorMessage(i18n.getText("s.gantt.update.no-shedule-issues-permission", issue.key))
                return errors
            }
        }

        val allScreenRenderItems = fieldScreenRenderer.allScreenRenderItems
        val editableFieldIds = allScreenRenderItems.asSequence().map { it.orderableField }.filter {
            it.isShown(issue)
        }.map { it.id }.toSet()

        // Only the parameter keys are used. A key ending in ":1" is checked without that suffix,
        // but its error is filed under the original key; keys that name no orderable field are
        // skipped silently.
        for ((fieldId) in actionParameters) {
            val adjustedFiledId = fieldId.removeSuffix(":1")
            val field = fieldManager.getOrderableField(adjustedFiledId)
            if (field != null && !editableFieldIds.contains(adjustedFiledId)) {
                val name = field.name ?: fieldId
                errors.addError(fieldId, i18n.getText("s.gantt.update.no-field-on-edit-screen", name, issue.key))
            }
        }
        return errors
    }
}
