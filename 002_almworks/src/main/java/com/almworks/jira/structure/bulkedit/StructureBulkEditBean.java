/*
 * Extends JIRA's bulk edit bean with two fields that BulkChangeInterceptor reads: the URL to
 * redirect to after the bulk operation and the search request placed in the session while it runs.
 */
package com.almworks.jira.structure.bulkedit;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.web.bean.BulkEditBeanImpl;

/**
 * Added for bulk change operations: we keep issues redirect url here.
 *
 * @see BulkChangeInterceptor
 */
public class StructureBulkEditBean extends BulkEditBeanImpl {
  private String myHomeUrl;
  private SearchRequest mySearchRequest;

  public StructureBulkEditBean(IssueManager issueManager) {
    super(issueManager);
  }

  public String getHomeUrl() {
    return myHomeUrl;
  }

  public void setHomeUrl(String homeUrl) {
    myHomeUrl = homeUrl;
  }

  public SearchRequest getSearchRequest() {
    return mySearchRequest;
  }

  public void setSearchRequest(SearchRequest searchRequest) {
    mySearchRequest = searchRequest;
  }

  /**
   * Returns the same value as getHomeUrl; there is no separate redirect field.
   */
  public String getRedirectUrl() {
    return getHomeUrl();
  }
}
