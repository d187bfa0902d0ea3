/*
 * Watches requests to Tempo's issue REST path and, after the request has passed down the filter
 * chain, reports the addressed issue as updated through the event bridge. The issue is resolved
 * before the chain runs, and the report runs in a finally block, so it happens even when
 * downstream processing throws.
 */
package com.almworks.jira.structure.integration

import com.almworks.integers.LongArray
import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.event.JiraChangeType
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter
import com.atlassian.jira.issue.IssueManager
import java.util.regex.Pattern
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class TempoInternalIssuesInterceptor(
  private val myIssueManager: IssueManager,
  private val myIssueEventBridge: IssueEventBridge)
  : AbstractStructureServletFilter() {
  override fun doHttpFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
    var prepareSuccess = false;
    val issueId = try {
      val requestURI = request.requestURI;
      if (requestURI.contains("/rest/tempo-core/1/issues/")) {
        val method = request.method
        val m = ISSUE_KEY.matcher(requestURI);
        // Only PUT requests whose URI ends in a key count, e.g. ".../issues/ABC-12" captures
        // "ABC-12".
        if (m.find() && method == "PUT") {
          prepareSuccess = true
          val issueKey = m.group(1)
          // An unknown key gives a null id, which suppresses the report.
          myIssueManager.getIssueObject(issueKey)?.id
        } else {
          null
        }
      } else {
        null
      }
    } catch (t: Throwable) {
      handleThrowable(t)
      null
    }
    try {
      chain.doFilter(request, response)
    } finally {
      if (prepareSuccess && issueId != null) {
        myIssueEventBridge.reportChanges(LongArray(longArrayOf(issueId)), JiraChangeType.ISSUE_UPDATED)
      }
    }
  }

  companion object {
    private val ISSUE_KEY = Pattern.compile("issues/(.+-\\d+)$", Pattern.CASE_INSENSITIVE)
  }
}
