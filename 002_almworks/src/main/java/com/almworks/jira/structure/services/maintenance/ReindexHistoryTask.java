/*
 * A maintenance task under the key reindexHistory whose run reports success at once. Its
 * constructor stores a shared stop flag and builds a caching issue-project resolver from the
 * IssueManager.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.atlassian.jira.issue.IssueManager;

import java.util.concurrent.atomic.AtomicBoolean;

class ReindexHistoryTask implements StructureMaintenanceTask {
  static final String KEY = "reindexHistory";

  private final AtomicBoolean myShouldStop;
  private final BulkIssueProjectResolver myResolver;

  public ReindexHistoryTask(IssueManager issueManager, AtomicBoolean shouldStop) {
    myShouldStop = shouldStop;
    myResolver = new BasicIssueProjectCachingResolver(issueManager);
  }

  public String toString() {
    return "reindex history task";
  }

  public boolean run() throws Exception {
    return true;
  }
}
