/*
 * Search request view whose writeSearchResults leaves the writer untouched for every request.
 */
package com.almworks.jira.structure.web;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;

import java.io.Writer;

public class DummySearchRequestView extends AbstractSearchRequestView {
  /**
   * The body is empty: neither argument is read and no SearchException is thrown.
   */
  public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer) throws SearchException {
  }
}
