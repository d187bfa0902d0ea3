/*
 * Base for gantt change handlers that write one Jira issue field from a gantt row. getJiraRowInfo
 * turns a row id and attribute spec into the Jira field and issue to edit. updateField then builds
 * input parameters for that field and passes them to applyIssueUpdate. applyIssueUpdate runs Jira
 * validation, a field-screen check, the update and an issue-change event, in that order. Each step
 * returns a Result, and the first failure ends the chain without touching the issue.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.event.IssueChangeEvent
import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.event.JiraChangeType
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.util.RowIssueCache
import com.almworks.structure.gantt.attributes.FieldScreenValidator
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.isEmailNotificationEnabled
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.event.type.EventDispatchOption
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.fields.Field
import org.slf4j.Logger

/**
 * Subclasses call getJiraRowInfo first and pass its field and issue to updateField, or build their
 * own parameters with createIssueInputParameters and call applyIssueUpdate directly.
 */
abstract class AbstractJiraChangeHandler<T : BarAttributeChange>(
    rowManager: RowManager,
    private val issueService: IssueService,
    private val fieldScreenValidator: FieldScreenValidator,
    private val itemResolver: ItemResolver,
    private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    private val eventBridge: IssueEventBridge,
    private val ganttManager: GanttManager,
    private val ganttDarkFeatures: GanttDarkFeatures,
) : AbstractChangeHandler<T>() {

    /**
     * Maps row ids to issue ids through the row manager and is shared by every issue lookup of
     * this handler.
     */
    private val rowIssueCache: RowIssueCache = RowIssueCache(rowManager)

    protected val logger: Logger by logger()

    protected fun getJiraRowInfo(
        rowId: Long,
        spec: AttributeSpec<*>?,
        ganttAttributeKey: String
    ): Result<JiraRowInfo> {
        // A missing spec or a formula spec cannot be written back, so it fails as read-only before
        // any field or issue lookup.
        if (spec == null || GanttAttributeUtils.isFormulaSpec(spec)) {
            logger.debug { "Field $ganttAttributeKey is read-only" }
            return fail(Result.ErrorType.UPDATE_FAILURE, "s.gantt.update.+$ganttAttributeKey+.is-read-only")
        }
        // A spec with no Jira field registered for it fails as not configured, before the issue is
        // loaded.
        val field: Field = issueFieldAttributeRegistry.getField(spec)
            ?: run {
                logger.debug { "Field is not configured" }
                return fail(Result.ErrorType.FIELD_NOT_FOUND, "s.gantt.update.+$ganttAttributeKey+.not-configured")
            }
        // The issue is resolved last, so a read-only or unmapped attribute is reported even when
        // the row has no issue.
        val issue: Issue = this.getIssue(rowId)
            ?: run {
                logger.debug { "Issue is not found" }
                return fail(Result.ErrorType.BAR_NOT_FOUND, "s.gantt.update.issue-not-found", rowId)
            }
        return Result.success(JiraRowInfo(field, issue))
    }

    protected fun updateField(
        field: Field,
        ganttAttrKey: String,
        issue: Issue,
        value: String?,
        ganttId: Long
    ): Result<Unit> {
        val iip: IssueInputParameters = processJiraFields(field.getId(), value)
        val jiraFieldName = field.getName()
        return applyIssueUpdate(issue, jiraFieldName, ganttAttrKey, iip, ganttId)
    }

    private fun getIssue(rowId: Long): Issue? {
        val issueId: Long = rowIssueCache.getIssueId(rowId)
        // A zero id from the cache is treated as a row without an issue, giving null and so
        // BAR_NOT_FOUND in getJiraRowInfo.
        return if (issueId == 0L) null
        else {
            val item = itemResolver.resolveItem(CoreIdentities.issue(issueId), Issue::class.java)
            item
        }
    }

    private fun processJiraFields(fieldId: String, value: String?): IssueInputParameters {
        // The two estimate fields are set through their own setters on an empty parameter map. Any
        // other field id is sent as a one-element array under its id; for example, a null value
        // gives the array [null].
        return when(fieldId) {
            SharedAttributeSpecs.REMAINING_ESTIMATE.id -> {
                createIssueInputParameters(emptyMap()).apply { setRemainingEstimate(value) }
            }
            SharedAttributeSpecs.ORIGINAL_ESTIMATE.id -> {
                createIssueInputParameters(emptyMap()).apply { setOriginalEstimate(value) }
            }
            else -> {
                createIssueInputParameters(mapOf(fieldId to arrayOf(value)))
            }
        }
    }

    protected fun createIssueInputParameters(params: Map<String, Array<out String?>>): IssueInputParameters {
        val iip = issueService.newIssueInputParameters(params)
        // Jira's screen check is skipped here; screen rules are checked instead by
        // fieldScreenValidator in applyIssueUpdate.
        iip.setSkipScreenCheck(true)
        // Fields not named in the parameters keep their current values, so only the target field
        // changes.
        iip.setRetainExistingValuesWhenParameterNotProvided(true, true)
        return iip
    }

    protected fun applyIssueUpdate(
        issue: Issue,
        jiraFieldName: String,
        ganttAttrKey: String,
        iip: IssueInputParameters,
        ganttId: Long
    ): Result<Unit> {
        val user = StructureAuth.getUser()
        // Validation runs as the current Structure user, and the same validation result is later
        // passed to update.
        val validationResult = issueService.validateUpdate(user, issue.id, iip)
        if (!validationResult.isValid) {
            return fail(Result.ErrorType.UPDATE_FAILURE, validationResult.errorCollection, jiraFieldName, ganttAttrKey)
        }
        // A second check on the edit screen runs only after Jira validation has passed.
        val errorCollection = fieldScreenValidator.validateEdit(issue, iip)
        if (errorCollection.hasAnyErrors()) {
            return fail(Result.ErrorType.UPDATE_FAILURE, errorCollection, jiraFieldName, ganttAttrKey)
        }
        val gantt = ganttManager.getGantt(ganttId)
        // Email is sent only when the gantt exists and its setting allows it; an unknown gantt id
        // gives false.
        val sendEmailNotification = gantt.map { gantt -> gantt.isEmailNotificationEnabled(ganttDarkFeatures) }
            .orElseGet { false }
        // A runtime exception from the update is logged and turned into a failure naming the issue
        // key instead of being thrown.
        val result = try {
            issueService.update(user, validationResult, EventDispatchOption.ISSUE_UPDATED, sendEmailNotification)
        } catch(e: RuntimeException) {
            logger.error("An error occurred during the update ${issue.key}", e)
            return fail(Result.ErrorType.UPDATE_FAILURE, "s.gantt.update.issue.failure.exception", issue.key)
        }
        // An update can still be rejected after validation; its errors are reported against the
        // Jira field name and the gantt attribute.
        if (!result.isValid) {
            return fail(Result.ErrorType.UPDATE_FAILURE, result.errorCollection, jiraFieldName, ganttAttrKey)
        }
        // The change event is reported only after a valid update.
        eventBridge.reportEvent(IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, issue.id))
        return Result.success(Unit)
    }

}
