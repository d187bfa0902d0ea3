/*
 * Resolves issue ids to Issue objects, looking first in issues registered through addIssues, then
 * in a one-entry cache of the last fetched id, and only then asking IssueManager. Both methods are
 * synchronized on the instance, which guards the registered map and the cache.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class IssueSource {
  private final IssueManager myIssueManager;
  private Map<Long, Issue> myAddedIssues;
  private Long myLastIssueId;
  private Issue myLastIssue;

  public IssueSource(IssueManager issueManager) {
    myIssueManager = issueManager;
  }

  public synchronized void addIssues(Collection<? extends Issue> issues) {
    if (myAddedIssues == null)
      myAddedIssues = new HashMap<Long, Issue>();
    for (Issue issue : issues) {
      // Null issues or null ids are skipped; a later issue with the same id replaces the earlier
      // one.
      if (issue != null && issue.getId() != null)
        myAddedIssues.put(issue.getId(), issue);
    }
  }

  public synchronized Issue getIssue(Long id) {
    // Null and non-positive ids return null without any lookup.
    if (id == null || id <= 0)
      return null;
    if (myAddedIssues != null) {
      Issue issue = myAddedIssues.get(id);
      if (issue != null) {
        return issue;
      }
    }
    if (id.equals(myLastIssueId)) {
      return myLastIssue;
    }
    MutableIssue issue = myIssueManager.getIssueObject(id);
    // The result is cached even when null, so repeated requests for the same missing id do not
    // query the manager again.
    myLastIssueId = id;
    myLastIssue = issue;
    return issue;
  }
}
