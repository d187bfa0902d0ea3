/*
 * Maps issue input parameters to an update request that sets the comment field to the entered
 * comment value.
 */
package com.almworks.jira.structure.art

import com.atlassian.jira.issue.IssueInputParameters

internal object IssueInputParameterConverterActionParamsConversionMapClosure8 : (IssueInputParameters) -> UpdateTaskRequest {
	override fun invoke(iip: IssueInputParameters): UpdateTaskRequest =
		UpdateTaskRequest(field = "comment", value = iip.commentValue)
}
