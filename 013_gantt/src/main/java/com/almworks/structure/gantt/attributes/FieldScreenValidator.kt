/*
 * Checks a proposed edit of an issue's input parameters and reports any problems as an error
 * collection.
 */
package com.almworks.structure.gantt.attributes

import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.util.ErrorCollection

interface FieldScreenValidator {
    fun validateEdit(issue: Issue, iip: IssueInputParameters): ErrorCollection
}
