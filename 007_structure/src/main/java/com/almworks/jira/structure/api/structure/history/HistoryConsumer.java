package com.almworks.jira.structure.api.structure.history;

/**
 * Receives history entries one by one.
 */
public interface HistoryConsumer {
  /**
   * @return false to stop receiving entries
   */
  boolean consume(HistoryEntry entry);
}
