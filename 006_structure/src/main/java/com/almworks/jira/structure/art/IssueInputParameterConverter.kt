package com.almworks.jira.structure.art

import com.atlassian.jira.issue.IssueInputParameters

class IssueInputParameterConverter {
    fun convertToUpdateRequest(iip: IssueInputParameters): List<UpdateTaskRequest> {
        // Keys that are not custom fields and have no entry in actionParamsConversionMap yield
        // null and are dropped from the result.
        return iip.actionParameters.keys.mapNotNull { param ->
            if (param.startsWith("customfield_")) {
                val value = iip.actionParameters.getValue(param)
                // Only the first submitted value is used; a null value array gives a request with
                // a null value.
                UpdateTaskRequest(param, value?.get(0))
            } else {
                actionParamsConversionMap[param]?.invoke(iip)
            }
        }
    }
}
