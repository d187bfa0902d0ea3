/*
 * Adds Structure web resources to issue view pages: the widget and issue-adjust resources, plus an
 * auto-collapse resource when the structure panel should start collapsed. doBefore resolves the
 * issue through getDecoratedIssue, which returns null unless a license exists, the plugin is
 * enabled, the request URI yields a valid issue key, the issue has no error and the user can view
 * some structure. isAutoCollapsedPanel then builds the panel UI configuration from the cookie, the
 * navigation hint and the issue's project to decide collapsing.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.services.StructurePanelUIConfiguration;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.almworks.jira.structure.services.StructureUIConfigurator;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.ConglomerateCookie;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.JiraKeyUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IssuePageDecorator extends AbstractStructureServletFilter {
  private final StructurePluginHelper myHelper;
  private final StructureLicenseManager myLicenseManager;
  private final StructureManager myStructureManager;
  private final StructureUIConfigurator myUIConfigurator;

  public IssuePageDecorator(StructurePluginHelper helper, StructureLicenseManager licenseManager,
      StructureManager structureManager, StructureUIConfigurator uiConfigurator)
  {
    myHelper = helper;
    myLicenseManager = licenseManager;
    myStructureManager = structureManager;
    myUIConfigurator = uiConfigurator;
  }

  /**
   * Group 1 takes the key text after "/browse/", e.g. "/jira/browse/abc-12?focus=x" gives
   * "abc-12"; anything after the number must start with "?" or "#", so "/browse/ABC-12/x" does not
   * match.
   */
  private static final Pattern ISSUE_URI_PATTERN = Pattern.compile("/browse/([^\\-#\\?]+\\-\\d+)([\\?#].*)?$",
    Pattern.CASE_INSENSITIVE);

  @Override
  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    // A null issue means the page is not decorated, so no resources are required.
    Issue issue = getDecoratedIssue(request);
    if (issue == null)
      return;
    myHelper.requireWidgetResource();
    myHelper.getWebResourceManager().requireResource("com.almworks.jira.structure:adjustIssue");
    if (isAutoCollapsedPanel(issue, request))
      myHelper.getWebResourceManager().requireResource("com.almworks.jira.structure:autoCollapse");
  }

  private boolean isAutoCollapsedPanel(Issue issue, HttpServletRequest request) {
    ConglomerateCookie cookie = ConglomerateCookie.fromRequest("structures-04", request);
    String navigationHint = Util.getCookieValue(request, "structure.navigation.hint");
    StructurePanelUIConfiguration uiConfig = myUIConfigurator.getStructurePanelUIConfiguration(StructurePage.ISSUE_VIEW,
      myHelper.getUser(), issue.getProjectObject(), issue, cookie, navigationHint, null);
    // Only an explicit false skips collapsing; a null setting falls through to the
    // initial-structure check.
    Boolean r = uiConfig.getUISettings().getAutoCollapseStructurePanel();
    if (r != null && !r) {
      // Configuration: do not auto-collapse
      return false;
    }
    Structure structure = uiConfig.getInitialStructure();
    if (structure == null) {
      // No initial structure for the user
      return true;
    }
    // Auto-collapse unless the issue is in the initial structure;
    // This way, if the user searches for the issue in the initial structure and opens it from the structure, the panel will not be collapsed;
    // while if the user opens the page in another way, the structure panel will be collapsed
    return !myStructureManager.isIssueInStructure(issue.getId(), structure.getId());
  }

  private Issue getDecoratedIssue(ServletRequest request) {
    // The checks run in order and the first failing one yields null, so later lookups happen only
    // for licensed, enabled setups with a parsable key.
    try {
      if (!myLicenseManager.hasAnyLicense())
        return null;
      if (!myHelper.getPluginAccessor().isPluginEnabled("com.almworks.jira.structure"))
        return null;
      String issueKey = getIssueKeyFromURI(request);
      if (issueKey == null)
        return null;
      Issue issue = myHelper.getIssueManager().getIssueObject(issueKey);
      if (myHelper.getIssueError(issue, false) != null)
        return null;
      if (!myStructureManager.hasStructuresForUser(myHelper.getUser(), PermissionLevel.VIEW))
        return null;
      return issue;
    } catch (StructureStoppedException e) {
      return null;
    }
  }

  private String getIssueKeyFromURI(ServletRequest request) {
    // The cast relies on the filter receiving HTTP requests.
    String uri = ((HttpServletRequest)request).getRequestURI();
    if (uri == null)
      return null;
    Matcher m = ISSUE_URI_PATTERN.matcher(uri);
    if (!m.find())
      return null;
    String issueKey = m.group(1);
    if (issueKey == null)
      return null;
    // Locale.US keeps uppercasing independent of the server's default locale, so "abc-12" becomes
    // "ABC-12" before validation.
    issueKey = issueKey.toUpperCase(Locale.US);
    return JiraKeyUtils.validIssueKey(issueKey) ? issueKey : null;
  }
}
