/*
 * Starts a bulk change for issues listed in the "issues" parameter. It checks Structure access and
 * the bulk change permission. Then it turns each id with a positive value into a "bulkedit_<id>"
 * parameter for a bulk edit bean, gets the selected issues from that bean, and enforces the
 * configured issue limit. The bean is given a JQL query over those issue ids and an optional local
 * home URL, set to step 2, and stored in the session under "jira.bulkeditbean". The user is then
 * redirected to the bulk operation chooser.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.bulkedit.StructureBulkEditBean;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.webwork.StructureActionSupport;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public class StructureBulkChange extends StructureActionSupport {
  private final IssueManager myIssueManager;
  private String myIssues;
  private String myHomeUrl;

  public StructureBulkChange(StructurePluginHelper helper, IssueManager issueManager) {
    super(helper);
    myIssueManager = issueManager;
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    // 33 is the bulk change permission
    if (!isHasPermission(33)) {
      return SECURITY_BREACH;
    }

    if (myIssues == null || myIssues.isEmpty()) {
      addErrorMessage(getText("bulk.edit.you.must.select.at.least.one.issue"));
      return ERROR;
    }
    // LinkedHashMap keeps the ids in input order and merges repeats, so "10 12 10" gives only
    // bulkedit_10 and bulkedit_12.
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (String id : myIssues.split("\\s+"))
      if (Util.lv(id, 0) > 0)
        map.put("bulkedit_" + id, "true");

    // The same error appears for empty input, for input with no id of positive value, and when the
    // bean returns no issues.
    if (map.isEmpty()) {
      addErrorMessage(getText("bulk.edit.you.must.select.at.least.one.issue"));
      return ERROR;
    }

    StructureBulkEditBean bean = new StructureBulkEditBean(myIssueManager);
    bean.setParams(map);

    // Get the id's of all the issues that the user has selected
    List<Issue> issues = bean.getSelectedIssues();
    if (issues.isEmpty()) {
      addErrorMessage(getText("bulk.edit.you.must.select.at.least.one.issue"));
      return ERROR;
    } else {
      // A missing limit gives -1, which turns the check off. With a limit of 1000, 1001 selected
      // issues give an error, and a limit of 0 rejects any selection.
      int maxIssues = Util.iv(getApplicationProperties().getDefaultBackedString("jira.bulk.edit.limit.issue.count"), -1);
      if (maxIssues >= 0 && issues.size() > maxIssues) {
        addErrorMessage(getText("bulk.edit.limit.issue.count.error", Integer.toString(maxIssues)));
        return ERROR;
      }

      // A home URL is kept only if it is non-blank and passes isLocalUrl. Otherwise the bean's
      // home URL stays unset.
      if (myHomeUrl != null && !myHomeUrl.trim().isEmpty() && isLocalUrl(myHomeUrl))
        bean.setHomeUrl(myHomeUrl);

      // The search request is built from the ids of the issues the bean actually returned, not
      // from the raw input.
      Query query = JqlQueryBuilder.newClauseBuilder().issue().inNumbers(JiraFunc.ISSUE_ID.arrayList(issues)).buildQuery();
      bean.setSearchRequest(new SearchRequest(query));
      bean.setIssuesFromSearchRequest(issues);
      bean.setIssuesInUse(issues);

      bean.setCurrentStep(2);
      ActionContext.getSession().put("jira.bulkeditbean", bean);
      return getRedirect("/secure/BulkChooseOperation!default.jspa");
    }
  }


  /**
   * A relative URL such as "/browse/A-1", with no scheme and no authority, is local. A scheme
   * other than http or https makes the URL non-local. Any other URL is local only if its host
   * equals the request's server name, ignoring case, so "//other.host/x" is checked against that
   * name. A URL that cannot be parsed is not local.
   */
  private static boolean isLocalUrl(String url) {
    try {
      URI uri = new URI(url.trim());
      String scheme = uri.getScheme();
      if (scheme == null && uri.getRawAuthority() == null)
        return true;
      if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
        return false;
      String host = uri.getHost();
      return host != null && host.equalsIgnoreCase(ActionContext.getRequest().getServerName());
    } catch (URISyntaxException e) {
      return false;
    }
  }

  public void setIssues(String issues) {
    myIssues = issues;
  }

  public void setHomeUrl(String homeUrl) {
    myHomeUrl = homeUrl;
  }
}
