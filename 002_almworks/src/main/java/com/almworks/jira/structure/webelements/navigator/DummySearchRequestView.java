/*
 * Supplies a Jira search request view whose output is empty: the single override ignores its
 * search request and parameters and writes nothing.
 */
package com.almworks.jira.structure.webelements.navigator;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;

import java.io.Writer;

public class DummySearchRequestView extends AbstractSearchRequestView {
  /**
   * The writer is never touched and nothing is dereferenced, so even null arguments complete
   * without throwing.
   */
  @Override
  public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer)
    throws SearchException
  {
    // Intentionally writes nothing.
  }
}
