package com.almworks.structure.commons.lucene;

import com.atlassian.jira.issue.search.SearchException;

import org.jetbrains.annotations.NotNull;

/**
 * Pairs a search call protected from reindexing with a check of whether the index is probably
 * usable.
 */
public interface ReindexLocker {
  /**
   * Executes the search while protected from concurrent reindexing.
   */
  <R> R withReindexProtection(@NotNull CallableSearch<R> callable) throws SearchException;

  /**
   * Returns true if the index can probably be used safely.
   */
  boolean isIndexUseProbablyPossible();
}
