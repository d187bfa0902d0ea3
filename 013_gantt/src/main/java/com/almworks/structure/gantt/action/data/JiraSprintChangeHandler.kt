/*
 * Applies a sprint change from a row to the Jira issue behind that row, or to its parent when that
 * issue is a sub-task. `handle` runs a fixed chain of checks: row to issue id, issue lookup, Agile
 * permissions, sprint id sign, the sprint-change ability, and field-screen validation. After those
 * checks it either removes the issue from its open sprint or moves it to the target sprint. On
 * success it returns a change that holds the sprint the issue was in before, and it reports an
 * issue-updated event through the event bridge.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.event.IssueChangeEvent
import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.event.JiraChangeType
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.commons.agile.SprintServicesWrapper
import com.almworks.structure.commons.util.RowIssueCache
import com.almworks.structure.gantt.attributes.FieldScreenValidator
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.Result.Companion.success
import com.almworks.structure.gantt.services.Result.ErrorType.NOT_FOUND
import com.almworks.structure.gantt.services.Result.ErrorType.PERMISSION_DENIED
import com.almworks.structure.gantt.services.Result.ErrorType.PERMISSION_DENIED_BAR
import com.almworks.structure.gantt.services.Result.ErrorType.UPDATE_FAILURE
import com.almworks.structure.gantt.util.getLatestOpenSprint
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.user.ApplicationUser
import kotlin.reflect.KClass

class JiraSprintChangeHandler(
    rowManager: RowManager,
    private val jiraAgile: GreenHopperIntegration,
    private val issueService: IssueService,
    private val fieldScreenValidator: FieldScreenValidator,
    private val itemResolver: ItemResolver,
    private val eventBridge: IssueEventBridge,
) : AbstractChangeHandler<JiraSprintChange>() {
    /**
     * Maps row ids to issue ids; a row with no issue yields `ISSUE_NOT_FOUND` (0).
     */
    val rowIssueCache = RowIssueCache(rowManager)
    private val logger = createLogger()

    /**
     * Declares `JiraSprintChange` as the change class that `handle` receives.
     */
    override val changeType: KClass<JiraSprintChange> = JiraSprintChange::class

    override suspend fun handle(
        change: JiraSprintChange,
        context: AttributeChangeContext<AppliedEffectBatch>,
    ): Result<JiraSprintChange> {
        val (rowId, newSprintId) = change
        val issueId = rowIssueCache.getIssueId(rowId)
        if (issueId == ISSUE_NOT_FOUND) {
            logger.debug { "Issue is not found" }
            return fail(NOT_FOUND, "s.gantt.update.issue-not-found", rowId)
        }

        // From here on, `issue` may be the parent rather than the row's own issue, so every check
        // and update targets the parent.
        val issue = getIssueForSprintUpdate(issueId)

        if (issue == null) {
            logger.debug { "Issue is not found: issueId: $issueId" }
            return fail(NOT_FOUND, "s.gantt.update.issue-not-found-id", rowId, issueId)
        }

        // A non-null result is an error message, so any value stops the update before the sprint
        // id is even checked.
        jiraAgile.checkChangeSprintPermissions(issue)?.let { error ->
            logger.debug { "Permission denied. Issue: ${issue.key}, error: $error" }
            return fail(PERMISSION_DENIED_BAR, "s.gantt.update.sprint-update-error", issue.key, error)
        }

        // Negative ids are rejected; 0 is allowed and means "remove from sprint", handled below.
        if (newSprintId < 0) {
            logger.debug { "sprint not found: issue: ${issue.key}, newSprintId: $newSprintId" }
            return fail(NOT_FOUND, "s.gantt.update.sprint.not-found", newSprintId)
        }

        val sprintManager = jiraAgile.sprintServicesWrapper
        if (!sprintManager.canChangeSprints()) {
            logger.debug { "Unable to update sprint for issue: ${issue.key}, permission denied" }
            return fail(PERMISSION_DENIED, "s.gantt.update.unable-update-sprint", issue.key)
        }

        val sprintCf = jiraAgile.sprintCustomField
        // Validation runs only when the Agile sprint field exists; without it the move proceeds
        // unvalidated.
        if (sprintCf != null) {
            val iip =
                issueService.newIssueInputParameters().apply {
                    addCustomFieldValue(sprintCf.id, newSprintId.toString())
                }
            val validation = fieldScreenValidator.validateEdit(issue, iip)
            if (validation.hasAnyErrors()) {
                logger.debug { "Unable to update sprint: Issue: ${issue.key}, errors: $validation" }
                return fail(UPDATE_FAILURE, validation, sprintCf.fieldName, SPRINT)
            }
        }

        // The old sprint is the latest open sprint among the issue's current sprint field values,
        // so closed sprints are never reported as the previous one.
        val oldSprint =
            if (sprintCf != null) {
                val sprints = jiraAgile.sprintServicesWrapper.convertSprints(sprintCf.getValue(issue))
                val activeSprint = getLatestOpenSprint(sprints)
                activeSprint?.sprintId
            } else {
                null
            }

        val user = StructureAuth.getUser()

        // Example: an issue in open sprint 12 with `newSprintId` 0 is removed from 12, and the
        // result is `JiraSprintChange(rowId, 12)`. An issue with no open sprint has nothing to
        // remove, so this path fails.
        if (newSprintId == 0L) {
            return if (removeIssueFromSprint(oldSprint, issue, sprintManager, user)) {
                success(JiraSprintChange(change.rowId, oldSprint ?: 0))
            } else {
                logger.debug { "Unable to remove from sprint: oldSprintId: $oldSprint, newSprintId: $newSprintId" }

                return fail(NOT_FOUND, "s.gantt.update.unable-remove-from")
            }
        }

        val newSprint = sprintManager.getSprint(newSprintId)
        if (newSprint != null) {
            return when (newSprint.state) {
                // Moving to a closed sprint is handled the same way as removal, so the issue only
                // leaves its open sprint.
                Sprint.State.CLOSED -> {
                    if (removeIssueFromSprint(oldSprint, issue, sprintManager, user)) {
                        success(JiraSprintChange(change.rowId, oldSprint ?: 0))
                    } else {
                        logger.debug { "Unable to remove from sprint: oldSprintId: $oldSprint, newSprintId: $newSprintId" }
                        return fail(NOT_FOUND, "s.gantt.update.unable-remove-from")
                    }
                }

                else -> {
                    // Example: an issue in sprint 12 moved to active sprint 15 returns
                    // `JiraSprintChange(rowId, 12)`; with no prior open sprint it returns
                    // `JiraSprintChange(rowId, 0)`.
                    val success = sprintManager.moveIssuesToSprint(user, newSprint, setOf(issue))
                    if (success) {
                        // The event is reported only after a successful move, so listeners never
                        // see a failed update.
                        eventBridge.reportEvent(IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, issue.id))
                        success(JiraSprintChange(change.rowId, oldSprint ?: 0))
                    } else {
                        assert(sprintCf != null)
                        logger.debug {
                            "Issue is not editable: " +
                                "issue: ${issue.key}, sprintField: ${sprintCf!!.getFieldName()}, ${getGanttAttrName(SPRINT)}"
                        }
                        fail(UPDATE_FAILURE, "s.gantt.update.issue-not-editable", sprintCf!!.getFieldName(), getGanttAttrName(SPRINT))
                    }
                }
            }
        } else {
            logger.debug { "Sprint is not found: rowId: issueKey: ${issue.key}" }
            return fail(NOT_FOUND, "s.gantt.update.sprint.not-found", newSprintId)
        }
    }

    // Sprint changes apply to the parent of a sub-task
    private fun getIssueForSprintUpdate(issueId: Long): Issue? {
        // Returns null when the resolver cannot produce an `Issue` for the id.
        val i = itemResolver.resolveItem(CoreIdentities.issue(issueId), Issue::class.java) ?: return null
        return if (i.isSubTask) i.parentObject else i
    }

    /**
     * Returns false when there is no old sprint, the sprint lookup fails, or the removal call
     * fails. The update event is reported only on success.
     */
    private fun removeIssueFromSprint(
        oldSprint: Long?,
        issue: Issue,
        sprintManager: SprintServicesWrapper,
        user: ApplicationUser?,
    ) = if (oldSprint != null) {
        val removeFromSprint = sprintManager.getSprint(oldSprint)
        if (removeFromSprint != null && sprintManager.removeIssuesFromSprint(user, removeFromSprint, setOf(issue))) {
            eventBridge.reportEvent(IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, issue.id))
            true
        } else {
            false
        }
    } else {
        false
    }
}
