/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. Signatures name only Lucene classes that Lucene 3 and Lucene 7 both have, so the index bridges of both versions compile against it. */
package com.atlassian.jira.issue.search;

import org.apache.lucene.search.IndexSearcher;

public interface SearchProviderFactory {
  /** Searcher of the named index ("issues", "comments", ...). */
  IndexSearcher getSearcher(String searcherName);
}
