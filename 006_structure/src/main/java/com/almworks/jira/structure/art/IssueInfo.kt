/*
 * Carries an issue's project id, issue type id and summary as one value.
 */
package com.almworks.jira.structure.art

internal data class IssueInfo(val projectId: Long, val issueTypeId: String, val summary: String)
