/*
 * Maps issue input parameters to an update request for the components field, carrying the
 * component ids as a list of Longs.
 */
package com.almworks.jira.structure.art

import com.atlassian.jira.issue.IssueInputParameters

internal object IssueInputParameterConverterActionParamsConversionMapClosure9 : (IssueInputParameters) -> UpdateTaskRequest {
	override fun invoke(iip: IssueInputParameters): UpdateTaskRequest =
		UpdateTaskRequest(field = "components", value = iip.componentIds.map(Long::toLong))
}
