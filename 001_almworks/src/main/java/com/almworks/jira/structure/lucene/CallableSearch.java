package com.almworks.jira.structure.lucene;

import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.issue.search.SearchException;

/**
 * Callable that may throw a SearchException. This is a special-case {@link com.almworks.jira.structure.api.util.CallableE}
 * that formalizes the use of search / reindex lock.
 */
public interface CallableSearch<T> extends CallableE<T, SearchException> {
}
