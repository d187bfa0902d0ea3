package com.almworks.jira.structure.structure2x.history;

/** Takes the history entries read from the 2.x database; false stops the reading. */
public interface Structure2xHistoryEntryVisitor {
  /**
   * Entries arrive in the order queryVersions was asked for.
   */
  boolean visit(Structure2xHistoryEntry entry);
}
