package com.almworks.jira.structure.backup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The issues a backup writes (key and summary of each issue row), each looked up once. */
public class BackupIssueCache {
  private final IssueManager myIssueManager;
  private final Map<Long, Issue> myIssues = new HashMap<>();

  public BackupIssueCache(IssueManager issueManager) {
    myIssueManager = issueManager;
  }

  @Nullable
  public Issue getIssue(long issueId) {
    // computeIfAbsent keeps no entry when getIssueObject returns null, so an issue that is not
    // found is looked up again on each call.
    return myIssues.computeIfAbsent(issueId, myIssueManager::getIssueObject);
  }
}
