/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.Collections;
import java.util.List;

/** One page of search results: issues (older hosts' getIssues) or any result kind (getResults). */
public class SearchResults<T> {
  private final List<T> myResults;

  public SearchResults(List<T> results) {
    myResults = Collections.unmodifiableList(results);
  }

  public List<T> getResults() {
    return myResults;
  }

  @SuppressWarnings("unchecked")
  public List<Issue> getIssues() {
    for (T result : myResults) {
      if (!(result instanceof Issue))
        throw new IllegalStateException("not an issue result: " + result);
    }
    return (List<Issue>) myResults;
  }

  public int getTotal() {
    // This is the page's size here; Jira gives the total across all pages.
    return myResults.size();
  }
}
