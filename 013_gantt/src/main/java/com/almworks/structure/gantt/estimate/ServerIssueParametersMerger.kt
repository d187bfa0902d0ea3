/*
 * Builds new Jira issue input parameters by joining the action parameter maps of two sets. On a
 * duplicate key the entry from params2 wins.
 */
package com.almworks.structure.gantt.estimate

import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.IssueInputParameters

class ServerIssueParametersMerger(
  private val issueService: IssueService
) : IssueParametersMerger<IssueInputParameters> {

  override fun merge(params1: IssueInputParameters, params2: IssueInputParameters): IssueInputParameters {
    return issueService.newIssueInputParameters(params1.actionParameters + params2.actionParameters).apply {
      setSkipScreenCheck(true)
      // Fields that are not among the merged parameters keep their existing values.
      setRetainExistingValuesWhenParameterNotProvided(true, true)
    }
  }
}
