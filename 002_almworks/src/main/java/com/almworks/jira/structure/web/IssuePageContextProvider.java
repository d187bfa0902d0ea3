/*
 * Builds the template context for the structure panel on the issue page, with the flags
 * showStructure, unstructured and autoCollapsed plus the issue id and key. getContextMap takes the
 * issue from the JiraHelper context params and first decides visibility: the user must be able to
 * view some structure, and the helper must report no error for the issue. Only when the panel is
 * shown does it resolve the panel UI configuration from the request cookies, and that
 * configuration decides the other two flags. All five keys are put on every call, so templates see
 * false or null rather than a missing key when there is no issue.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.services.StructurePanelUIConfiguration;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureUIConfigurator;
import com.almworks.jira.structure.util.ConglomerateCookie;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class IssuePageContextProvider extends AbstractJiraContextProvider {
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final StructureUIConfigurator myUIConfigurator;

  public IssuePageContextProvider(StructurePluginHelper helper, StructureManager structureManager,
      StructureUIConfigurator uiConfigurator)
  {
    myHelper = helper;
    myStructureManager = structureManager;
    myUIConfigurator = uiConfigurator;
  }

  @Override
  public Map<String, Object> getContextMap(User user, JiraHelper jiraHelper) {
    Map<String, Object> context = jiraHelper.getContextParams();
    Map<String, Object> result = new HashMap<String, Object>();

    Object issueObj = context.get("issue");
    // A missing or non-Issue value is treated as no issue, which leaves every flag false and the
    // id and key null.
    Issue issue = issueObj instanceof Issue ? (Issue) issueObj : null;

    boolean shouldShow = false;
    boolean unstructured = false;
    boolean autoCollapsed = false;
    Long issueId = null;
    String issueKey = null;
    if (issue != null) {
      shouldShow = shouldShowStructurePanels(user, issue);
      if (shouldShow) {
        StructurePanelUIConfiguration uiConfig = getUIConfig(issue, jiraHelper);
        // The cookie-based UI configuration is resolved only for a shown panel, so hidden panels
        // skip that work.
        unstructured = isIssueUnstructured(issue, uiConfig);
        // autoCollapsed is only considered for an unstructured issue, so an issue found in the
        // initial structure is never auto-collapsed, whatever the setting says.
        if (unstructured) 
          autoCollapsed = isAutoCollapsedPanel(uiConfig);
      }
      // The id and key are filled in whenever an issue is present, even when the panel is hidden.
      issueId = issue.getId();
      issueKey = issue.getKey();
    }

    result.put("showStructure", shouldShow);
    result.put("unstructured", unstructured);
    result.put("autoCollapsed", autoCollapsed);
    result.put("issueId", issueId);
    result.put("issueKey", issueKey);
    return result;
  }

  /**
   * When the user can view no structure, this returns false without asking the helper about the
   * issue; a null from getIssueError means the issue is fit for display.
   */
  private boolean shouldShowStructurePanels(User user, Issue issue) {
    boolean hasStructures = myStructureManager.hasStructuresForUser(user, PermissionLevel.VIEW);
    if (!hasStructures)
      return false;
    return myHelper.getIssueError(issue, false) == null;
  }

  private boolean isIssueUnstructured(Issue issue, StructurePanelUIConfiguration uiConfig) {
    Structure structure = uiConfig.getInitialStructure();
    // A null initial structure also counts as unstructured, so the membership lookup runs only
    // when there is a structure to check.
    return structure == null || !myStructureManager.isIssueInStructure(issue.getId(), structure.getId());
  }

  private boolean isAutoCollapsedPanel(StructurePanelUIConfiguration uiConfig) {
    Boolean autoCollapse = uiConfig.getUISettings().getAutoCollapseStructurePanel();
    // A null setting means off, and the null check keeps unboxing from throwing.
    return autoCollapse != null && autoCollapse;
  }

  /**
   * Combines the "structures-04" conglomerate cookie and the navigation hint cookie with the
   * ISSUE_VIEW page, the issue and its project; the user comes from the helper, not from the user
   * passed to getContextMap.
   */
  private StructurePanelUIConfiguration getUIConfig(Issue issue, JiraHelper jiraHelper) {
    HttpServletRequest request = jiraHelper.getRequest();
    ConglomerateCookie cookie = ConglomerateCookie.fromRequest("structures-04", request);
    String navigationHint = Util.getCookieValue(request, "structure.navigation.hint");
    return myUIConfigurator.getStructurePanelUIConfiguration(StructurePage.ISSUE_VIEW, myHelper.getUser(), 
        issue.getProjectObject(), issue, cookie, navigationHint, null);
  }
}
