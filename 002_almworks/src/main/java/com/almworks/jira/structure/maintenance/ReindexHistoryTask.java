/*
 * Keeps a stop flag supplied by its creator and, on construction, builds a caching resolver from
 * issues to projects over the issue manager.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.atlassian.jira.issue.IssueManager;

import java.util.concurrent.atomic.AtomicBoolean;

class ReindexHistoryTask implements StructureMaintenanceTask {
  static final String KEY = "reindexHistory";

  /**
   * The AtomicBoolean is passed in rather than created here, so the same flag object is shared
   * with the caller and can be set from another thread.
   */
  private final AtomicBoolean myShouldStop;
  private final BulkIssueProjectResolver myResolver;

  public ReindexHistoryTask(IssueManager issueManager, AtomicBoolean shouldStop) {
    myShouldStop = shouldStop;
    myResolver = new BasicIssueProjectCachingResolver(issueManager);
  }

  @Override
  public String toString() {
    return "reindex history task";
  }

  @Override
  public boolean run() throws Exception {
    return true;
  }
}
