/*
 * Combines two sets of issue input parameters into a fresh set built from both action-parameter
 * maps, with the same screen-check and value-retaining flags the updaters use.
 */
package com.almworks.structure.gantt.estimate

import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.IssueInputParameters

class EstimateUpdateParametersMergerImpl(
    private val issueService: IssueService
) : EstimateUpdateParametersMerger<IssueInputParameters> {

    override fun merge(params1: IssueInputParameters, params2: IssueInputParameters): IssueInputParameters {
        // With Kotlin's map plus, entries from params2 replace those from params1 on duplicate
        // keys.
        val actionParameters = params1.actionParameters.plus(params2.actionParameters)
        val iip = issueService.newIssueInputParameters(actionParameters)
        iip.setSkipScreenCheck(true)
        iip.setRetainExistingValuesWhenParameterNotProvided(true, true)
        return iip
    }

}
