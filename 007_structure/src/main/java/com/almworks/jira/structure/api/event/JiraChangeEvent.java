package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * A change in the host that affects some issues.
 */
public abstract class JiraChangeEvent {
  @NotNull
  private final JiraChangeType myChangeType;

  /**
   * Subclasses must pass a non-null type, since listeners and toString read it through
   * getChangeType.
   */
  protected JiraChangeEvent(@NotNull JiraChangeType changeType) {
    myChangeType = changeType;
  }

  @NotNull
  public JiraChangeType getChangeType() {
    return myChangeType;
  }

  /**
   * @return ids of the issues affected by the change, sorted, without repeats
   */
  @NotNull
  public abstract LongList getAffectedIssuesSorted();
}
