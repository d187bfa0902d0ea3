/*
 * Wraps a checked SearchException as an unchecked one, taking its message and its cause rather
 * than the exception itself, and keeps it for getSearchException.
 */
package com.almworks.jira.structure.jql.model;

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
