package com.almworks.structure.commons.lucene;

import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.issue.search.SearchException;

/**
 * Search that may fail due to {@link SearchException}
 */
public interface CallableSearch<T> extends CallableE<T, SearchException> {
}
