package com.almworks.jira.structure.event.index;

import com.almworks.integers.LongSizedIterable;

/**
 * Told when the host has reindexed issues: some of them, all, or those of one project.
 */
public interface IssueReindexListener {
  void reindexDone(LongSizedIterable issueIds);

  void fullReindexDone();

  /**
   * Only the issues of this project were reindexed.
   */
  void projectReindexDone(long projectId);
}
