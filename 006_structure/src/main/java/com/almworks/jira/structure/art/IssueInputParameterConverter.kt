/*
 * Turns the action parameters of an IssueInputParameters into a list of UpdateTaskRequest values,
 * one per recognised parameter key. The converter walks the parameter keys. Custom field keys
 * carry their raw first value. Other keys are looked up in actionParamsConversionMap, whose
 * functions read the matching typed property of the same IssueInputParameters and name the target
 * field. Keys found in neither path are dropped.
 */
package com.almworks.jira.structure.art

import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.search.constants.SystemSearchConstants

class IssueInputParameterConverter {
    /**
     * Output order follows the iteration order of the actionParameters keys. A key with no map
     * entry yields null, and mapNotNull drops it, so unknown system parameters are skipped without
     * error.
     */
    fun convertToUpdateRequest(iip: IssueInputParameters): List<UpdateTaskRequest> {
        return iip.actionParameters.keys.mapNotNull { param ->
            if (param.startsWith("customfield_")) {
                val value = iip.actionParameters.getValue(param)
                // Only the first element of the parameter's value array is sent. A null array
                // gives a request with a null value.
                UpdateTaskRequest(param, value?.get(0))
            } else {
                // The map is keyed by the incoming parameter name, but each function reads the
                // typed property rather than the raw string; for example, issue type becomes a
                // Long.
                actionParamsConversionMap[param]?.invoke(iip)
            }
        }
    }
}

/**
 * The time tracking estimates are keyed by these literal names rather than SystemSearchConstants
 * ids.
 */
private const val ORIGINAL_ESTIMATE_FIELD_NAME = "timetracking_originalestimate"
private const val REMAINING_ESTIMATE_FIELD_NAME = "timetracking_remainingestimate"

/**
 * Most keys are field ids, but the project entry uses the URL parameter name, so it matches only
 * when the action parameters carry that name.
 */
internal val actionParamsConversionMap: Map<String, (IssueInputParameters) -> UpdateTaskRequest> = mapOf(
        SystemSearchConstants.forProject().urlParameter to { iip: IssueInputParameters ->
            UpdateTaskRequest("project", iip.projectId)
        },
        SystemSearchConstants.forAssignee().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("assignee", iip.assigneeId)
        },
        SystemSearchConstants.forIssueType().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("issuetype", iip.issueTypeId?.toLong())
        },
        SystemSearchConstants.forSummary().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("summary", iip.summary)
        },
        SystemSearchConstants.forReporter().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("reporter", iip.reporterId)
        },
        SystemSearchConstants.forAffectedVersion().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("versions", iip.affectedVersionIds.map(Long::toLong))
        },
        SystemSearchConstants.forFixForVersion().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("fixVersions", iip.fixVersionIds.map(Long::toLong))
        },
        SystemSearchConstants.forComments().fieldId to IssueInputParameterConverterActionParamsConversionMapClosure8,
        SystemSearchConstants.forComponent().fieldId to IssueInputParameterConverterActionParamsConversionMapClosure9,
        SystemSearchConstants.forDueDate().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("duedate", iip.dueDate)
        },
        SystemSearchConstants.forEnvironment().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("environment", iip.environment)
        },
        ORIGINAL_ESTIMATE_FIELD_NAME to { iip: IssueInputParameters ->
            UpdateTaskRequest("timeoriginalestimate", iip.originalEstimate)
        },
        REMAINING_ESTIMATE_FIELD_NAME to { iip: IssueInputParameters ->
            UpdateTaskRequest("timeestimate", iip.remainingEstimate)
        },
        SystemSearchConstants.forTimeSpent().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("timespent", iip.timeSpent)
        },
        SystemSearchConstants.forPriority().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("priority", iip.priorityId)
        },
        SystemSearchConstants.forResolutionDate().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("resolutionDate", iip.resolutionDate)
        },
        SystemSearchConstants.forResolution().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("resolutionId", iip.resolutionId)
        },
        SystemSearchConstants.forStatus().fieldId to { iip: IssueInputParameters ->
            UpdateTaskRequest("status", iip.statusId)
        })
