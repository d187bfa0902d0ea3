package com.almworks.jira.structure.cache.subtask;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.cache.subtask.SubTaskIssueCache;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.link.IssueLink;

/**
 * The sub-tasks of issues as the host's sub-task links give them, in their sequence.
 */
public class SubTaskIssueCacheImpl implements SubTaskIssueCache {
  private final SubTaskManager mySubTaskManager;

  public SubTaskIssueCacheImpl(SubTaskManager subTaskManager) {
    mySubTaskManager = subTaskManager;
  }

  @Override
  public void collectSubTaskIssues(LongIterable ids, LongCollector out) {
    // With sub-tasks disabled, nothing is added to the collector.
    if (!mySubTaskManager.isSubTasksEnabled()) return;
    // all sub-tasks are found before any is handed on: the collector may change the ids given (a caller removes
    // sub-tasks from the set it asks about)
    LongArray subTasks = new LongArray();
    for (LongIterator it : ids) {
      for (IssueLink link : mySubTaskManager.getSubTaskIssueLinks(it.value())) {
        // The destination of a sub-task link is the sub-task; duplicates are not removed.
        subTasks.add(link.getDestinationId());
      }
    }
    out.addAll(subTasks);
  }
}
