/*
 * Holds a Jira field together with an issue as one immutable value.
 */
package com.almworks.structure.gantt.action.data

import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.fields.Field

data class JiraRowInfo(val field: Field, val issue: Issue)
