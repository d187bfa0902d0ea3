package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.atlassian.jira.event.issue.IssueEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change of one issue, with the host's issue event if it came from one.
 */
public class IssueChangeEvent extends JiraChangeEvent {
  private final long myIssueId;
  @Nullable
  private final IssueEvent myJiraEvent;

  /**
   * Leaves the host event null, so getJiraEvent() returns null for this change.
   */
  public IssueChangeEvent(@NotNull JiraChangeType changeType, long issueId) {
    this(changeType, issueId, null);
  }

  public IssueChangeEvent(@NotNull JiraChangeType changeType, long issueId, @Nullable IssueEvent jiraEvent) {
    super(changeType);
    myIssueId = issueId;
    myJiraEvent = jiraEvent;
  }

  public long getIssueId() {
    return myIssueId;
  }

  @Nullable
  public IssueEvent getJiraEvent() {
    return myJiraEvent;
  }

  @NotNull
  @Override
  public LongList getAffectedIssuesSorted() {
    // A single id is sorted and free of repeats by itself, as the base contract requires.
    return LongArray.create(myIssueId);
  }

  @Override
  public String toString() {
    return getChangeType() + "(" + myIssueId + ")";
  }
}
