/*
 * Builds the context map for an issue-page web fragment, which decides whether Structure panels
 * appear and how they start. getContextMap runs getContextMap0 under StructureAuth.sudo for the
 * given user, and returns an empty map if Structure is stopped. getContextMap0 reads the "issue"
 * context parameter and the navigation-hint cookie. When there is an issue, it checks whether
 * panels should show at all. Only then does it ask the panel UI configuration for the initial
 * structure and collapse setting. The flags nest: autoCollapsed is computed only when unstructured
 * is true, and unstructured only when shouldShow is true.
 */
package com.almworks.jira.structure.webelements.context;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.settings.StructurePanelUIConfiguration;
import com.almworks.jira.structure.settings.StructureUIConfigurator;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssuePageContextProvider extends AbstractJiraContextProvider {
  private static final Logger log = LoggerFactory.getLogger(IssuePageContextProvider.class);

  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final com.almworks.jira.structure.settings.StructureUIConfigurator myUIConfigurator;
  private final boolean myShowTimeTracking;

  public IssuePageContextProvider(StructurePluginHelper helper, StructureManager structureManager, StructureUIConfigurator uiConfigurator) {
    myHelper = helper;
    myStructureManager = structureManager;
    myUIConfigurator = uiConfigurator;
    // Read once at construction with a default of true, so time tracking is shown unless the dark
    // feature is explicitly set to false.
    myShowTimeTracking = DarkFeatures.getBoolean("structure.issuePage.showTimeTracking", true);
  }

  @Override
  public Map getContextMap(ApplicationUser user, final JiraHelper jiraHelper) {
    try {
      return StructureAuth.sudo(user, false, new SimpleCallable<Map<String, Object>>() {
        @Override
        public Map<String, Object> call() throws RuntimeException {
          return getContextMap0(jiraHelper);
        }
      });
    } catch (StructureStoppedException e) {
      log.debug(this + ": Structure is stopped");
      // The empty map carries none of the keys that getContextMap0 puts, so the fragment gets no
      // showStructure or issue values in this case.
      return Collections.emptyMap();
    }
  }

  @NotNull
  private Map<String, Object> getContextMap0(JiraHelper jiraHelper) {
    Map<String, Object> context = jiraHelper.getContextParams();
    Map<String, Object> r = new HashMap<String, Object>();
    Object issueObj = context.get("issue");
    // A missing value, null or any non-Issue object counts as no issue, which leaves every flag
    // false and issueId and issueKey null.
    Issue issue = issueObj instanceof Issue ? (Issue) issueObj : null;
    boolean shouldShow = false;
    boolean unstructured = false;
    boolean autoCollapsed = false;
    Long issueId = null;
    String issueKey = null;
    // Read before the issue check so usedNavigationHint reflects the cookie even when no issue is
    // present.
    String navigationHint = getNavigationHint(jiraHelper);
    if (issue != null) {
      shouldShow = shouldShowStructurePanels(issue);
      if (shouldShow) {
        StructurePanelUIConfiguration uiConfig = getUIConfig(issue, navigationHint);
        unstructured = isIssueUnstructured(issue, uiConfig);
        if (unstructured) {
          autoCollapsed = isAutoCollapsedPanel(uiConfig);
        }
      }
      // Set whenever an issue exists, even if shouldShow is false.
      issueId = issue.getId();
      issueKey = issue.getKey();
    }
    r.put("showStructure", shouldShow);
    r.put("unstructured", unstructured);
    r.put("autoCollapsed", autoCollapsed);
    r.put("issueId", issueId);
    r.put("issueKey", issueKey);
    // StringUtils.isEmpty is true for both null and "", so an absent or empty cookie gives false.
    r.put("usedNavigationHint", !StringUtils.isEmpty(navigationHint));
    r.put("showTimeTracking", myShowTimeTracking);
    return r;
  }

  private boolean shouldShowStructurePanels(Issue issue) {
    // Panels show only when getIssueError returns null and the user has at least one non-archived
    // structure; the second check is skipped when there is an issue error.
    return myHelper.getIssueError(issue, false, true) == null && myStructureManager.hasNonArchivedStructuresForUser();
  }

  private boolean isIssueUnstructured(Issue issue, StructurePanelUIConfiguration uiConfig) {
    Structure structure = uiConfig.getInitialStructure();
    // A configuration with no initial structure counts as unstructured, and membership is checked
    // without an access check.
    return structure == null || !myStructureManager.isIssueInStructureNoAccessCheck(issue.getId(), structure.getId());
  }

  private boolean isAutoCollapsedPanel(StructurePanelUIConfiguration uiConfig) {
    Boolean r = uiConfig.getUISettings().getAutoCollapseStructurePanel();
    // A null setting counts as not collapsed.
    return r != null && r;
  }

  private StructurePanelUIConfiguration getUIConfig(Issue issue, String navigationHint) {
    return myUIConfigurator.getStructurePanelUIConfiguration(StructurePage.ISSUE_VIEW, issue.getProjectObject(), issue, navigationHint, null);
  }

  @Nullable
  private String getNavigationHint(JiraHelper jiraHelper) {
    HttpServletRequest request = jiraHelper.getRequest();
    return Util.getCookieValue(request, "structure3.navigation.hint");
  }
}
