package com.almworks.jira.structure.event.index;

import com.almworks.integers.LongSizedIterable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the host's reindex notices on to the listeners that are added to it.
 */
public class IssueReindexTracker {
  /**
   * Copy-on-write, so listeners may be added or removed from any thread, even during a notice; a
   * loop sees the list as it was when it began.
   */
  private final List<IssueReindexListener> myListeners = new CopyOnWriteArrayList<>();

  public void addListener(IssueReindexListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(IssueReindexListener listener) {
    myListeners.remove(listener);
  }

  public void reindexDone(LongSizedIterable issueIds) {
    // An exception from one listener ends the loop, and the listeners after it are not told.
    for (IssueReindexListener listener : myListeners) listener.reindexDone(issueIds);
  }

  public void fullReindexDone() {
    for (IssueReindexListener listener : myListeners) listener.fullReindexDone();
  }

  public void projectReindexDone(long projectId) {
    for (IssueReindexListener listener : myListeners) listener.projectReindexDone(projectId);
  }
}
