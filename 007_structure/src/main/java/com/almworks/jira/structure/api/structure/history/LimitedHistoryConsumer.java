package com.almworks.jira.structure.api.structure.history;

/**
 * Receives history entries whose change lists may be cut to a limit; the entry's whole number of changes is given too.
 */
public interface LimitedHistoryConsumer {
  /**
   * @return false to stop receiving entries
   */
  boolean consume(HistoryEntry entry, int totalChangeCount);
}
