/*
 * Runs index work protected against concurrent full reindexing, and cheaply checks whether the
 * index seems usable.
 */
package com.almworks.jira.structure.lucene;

import com.atlassian.jira.issue.search.SearchException;

import org.jetbrains.annotations.NotNull;

public interface ReindexLocker {
  public <R> R withReindexProtection(@NotNull CallableSearch<R> code) throws SearchException;

  public boolean isIndexUseProbablyPossible();
}
