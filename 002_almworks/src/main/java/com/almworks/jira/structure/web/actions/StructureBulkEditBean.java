/*
 * Extends JIRA's BulkEditBeanImpl to carry a home URL and a search request. getRedirectUrl returns
 * the home URL, so when one is set it is used as the redirect target.
 */
package com.almworks.jira.structure.web.actions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.web.bean.BulkEditBeanImpl;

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

  public String getRedirectUrl() {
    return getHomeUrl();
  }
}
