package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongList;

/**
 * Passes changes of issues, from the host's events and from Structure's own reports, to the
 * registered {@link IssueListener}s.
 */
public interface IssueEventBridge {
  void addListener(IssueListener listener);

  void removeListener(IssueListener listener);

  /**
   * Reports a change of the given type for each of the issues.
   */
  void reportChanges(LongList issueIds, JiraChangeType eventType);

  /**
   * Passes an already built event, such as a link change, to the registered listeners.
   */
  void reportEvent(JiraChangeEvent event);
}
