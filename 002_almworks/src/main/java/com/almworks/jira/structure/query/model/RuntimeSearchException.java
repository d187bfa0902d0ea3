/*
 * Unchecked wrapper for a SearchException that copies its message and cause and keeps the original
 * for callers to unwrap.
 */
package com.almworks.jira.structure.query.model;

import com.atlassian.jira.issue.search.SearchException;

public class RuntimeSearchException extends RuntimeException {
  private final SearchException mySearchException;

  public RuntimeSearchException(SearchException e) {
    super(e.getMessage(), e.getCause());
    mySearchException = e;
  }

  public SearchException getSearchException() {
    return mySearchException;
  }
}
