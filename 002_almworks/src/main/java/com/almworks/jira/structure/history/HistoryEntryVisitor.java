package com.almworks.jira.structure.history;

/**
 * Callback that receives history entries one at a time and answers each with a boolean.
 */
public interface HistoryEntryVisitor {
  boolean visit(HistoryEntry entry);
}
