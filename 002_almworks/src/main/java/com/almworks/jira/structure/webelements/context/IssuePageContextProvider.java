/*
 * Builds the template context for Structure panels on an issue page: whether to show them at all,
 * whether the issue lies outside the panel's initial structure, and whether the panel starts
 * collapsed. getContextMap runs the work under StructureAuth.sudo for the given user.
 * getContextMap0 reads the issue from the helper's context params and checks it with the plugin
 * helper and structure manager. It then asks the UI configurator for panel settings, keyed in part
 * by the navigation-hint cookie. If Structure is stopped, an empty map is returned instead.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssuePageContextProvider extends AbstractJiraContextProvider {
  private static final Logger log = LoggerFactory.getLogger(IssuePageContextProvider.class);
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final StructureUIConfigurator myUIConfigurator;
  private final boolean myShowTimeTracking;

  public IssuePageContextProvider(StructurePluginHelper helper, StructureManager structureManager,
    StructureUIConfigurator uiConfigurator)
  {
    myHelper = helper;
    myStructureManager = structureManager;
    myUIConfigurator = uiConfigurator;
    // Read once at construction and defaulting to true, so a change to this dark feature reaches
    // only providers created afterwards.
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
      // A stopped plugin is logged only at debug level, and templates then see no keys at all.
      log.debug(this + ": Structure is stopped");
      return Collections.emptyMap();
    }
  }

  @NotNull
  private Map<String, Object> getContextMap0(JiraHelper jiraHelper) {
    Map<String, Object> context = jiraHelper.getContextParams();

    Map<String, Object> r = new HashMap<String, Object>();
    Object issueObj = context.get("issue");
    // A missing or non-Issue value leaves issue null; every flag then stays false and the id and
    // key are put as null.
    Issue issue = issueObj instanceof Issue ? (Issue) issueObj : null;
    boolean shouldShow = false;
    boolean unstructured = false;
    boolean autoCollapsed = false;
    Long issueId = null;
    String issueKey = null;
    String navigationHint = getNavigationHint(jiraHelper);

    if (issue != null) {
      // Panels show only when the helper reports no error for the issue and the user has at least
      // one non-archived structure.
      shouldShow = shouldShowStructurePanels(issue);

      if (shouldShow) {
        StructurePanelUIConfiguration uiConfig = getUIConfig(issue, navigationHint);

        unstructured = isIssueUnstructured(issue, uiConfig);
        // Auto-collapse is looked up only for unstructured issues; for an issue inside the initial
        // structure it stays false.
        if (unstructured) {
          autoCollapsed = isAutoCollapsedPanel(uiConfig);
        }
      }

      issueId = issue.getId();
      issueKey = issue.getKey();
    }

    r.put("showStructure", shouldShow);
    r.put("unstructured", unstructured);
    r.put("autoCollapsed", autoCollapsed);
    r.put("issueId", issueId);
    r.put("issueKey", issueKey);
    // True whenever the cookie held a non-empty value, even when no issue was present and the hint
    // was never passed to the configurator.
    r.put("usedNavigationHint", !StringUtils.isEmpty(navigationHint));
    r.put("showTimeTracking", myShowTimeTracking);
    return r;
  }

  private boolean shouldShowStructurePanels(Issue issue) {
    return myHelper.getIssueError(issue, false, true) == null && myStructureManager.hasNonArchivedStructuresForUser();
  }

  private boolean isIssueUnstructured(Issue issue, StructurePanelUIConfiguration uiConfig) {
    Structure structure = uiConfig.getInitialStructure();
    // A null initial structure counts as unstructured, so such a configuration always reports true
    // here.
    return (structure == null || !myStructureManager.isIssueInStructureNoAccessCheck(issue.getId(), structure.getId()));
  }

  private boolean isAutoCollapsedPanel(StructurePanelUIConfiguration uiConfig) {
    Boolean r = uiConfig.getUISettings().getAutoCollapseStructurePanel();
    // A null setting is treated as false instead of being unboxed, which would throw
    // NullPointerException.
    return r != null && r;
  }

  private StructurePanelUIConfiguration getUIConfig(Issue issue, String navigationHint) {
    // Settings are resolved for the issue view page from the issue's project, the issue and the
    // cookie hint; the last argument is passed as null.
    return myUIConfigurator.getStructurePanelUIConfiguration(StructurePage.ISSUE_VIEW, issue.getProjectObject(), issue, navigationHint, null);
  }

  @Nullable
  private String getNavigationHint(JiraHelper jiraHelper) {
    HttpServletRequest request = jiraHelper.getRequest();
    // May be null; the caller tests the result with StringUtils.isEmpty, so a null and an empty
    // hint are treated alike.
    return Util.getCookieValue(request, "structure3.navigation.hint");
  }
}
