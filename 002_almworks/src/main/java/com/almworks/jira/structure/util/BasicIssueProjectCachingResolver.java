/*
 * Resolves issue ids to project ids through the issue manager and caches every answer in a map,
 * including lookups that failed. getProjectId caches 0 when the issue is missing, has no project,
 * or the lookup throws DataAccessException, so such ids are never queried again.
 * getUniqueProjectIdList maps a list of issues through the same cache and returns sorted,
 * distinct, positive project ids. Both methods hold the resolver's lock while using the map.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BasicIssueProjectCachingResolver implements BulkIssueProjectResolver {
  private final IssueManager myIssueManager;
  protected final Map<Long, Long> myIssueProjectMap = new HashMap<Long, Long>();

  public BasicIssueProjectCachingResolver(IssueManager issueManager) {
    myIssueManager = issueManager;
  }

  public BasicIssueProjectCachingResolver() {
    myIssueManager = ComponentAccessor.getIssueManager();
  }

  public synchronized long getProjectId(long issueId) {
    Long projectId = myIssueProjectMap.get(issueId);
    if (projectId != null) return projectId;
    try {
      MutableIssue issue = myIssueManager.getIssueObject(issueId);
      if (issue != null) {
        Project project = issue.getProjectObject();
        if (project != null)
          projectId = project.getId();
      }
    } catch (DataAccessException e) {
      // ignore
    }
    long r = Util.nn(projectId, 0L);
    myIssueProjectMap.put(issueId, r);
    return r;
  }

  @NotNull
  public synchronized LongList getUniqueProjectIdList(LongList issues) {
    if (issues == null || issues.isEmpty())
      return LongList.EMPTY;
    LongArray r = new LongArray();
    int additions = 0;
    for (LongIterator ii : issues) {
      long projectId = getProjectId(ii.value());
      if (projectId > 0L) {
        r.add(projectId);
        additions++;
        // Deduplicating every 1000 additions keeps the buffer small. For example, 5000 issues
        // spread over 3 projects never buffer more than 1003 ids before the final pass.
        if (additions % 1000 == 0)
          r.sortUnique();
      }
    }
    r.sortUnique();
    return r;
  }
}
