package com.almworks.jira.structure.api.event;

import org.jetbrains.annotations.NotNull;

/**
 * Receives changes of issues reported through {@link IssueEventBridge}.
 */
public interface IssueListener {
  /**
   * Called for each change the bridge reports; the event is never null.
   */
  void onIssueChanged(@NotNull JiraChangeEvent event);
}
