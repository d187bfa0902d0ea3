/*
 * Project browse tab panel for Structure. getHtml requires the issue-action keyboard shortcuts,
 * builds params with WebElementsUtil and renders the descriptor's "view" template. showPanel
 * applies its checks in order: project-centric navigation, then license, plugin enabled, project
 * enabled for Structure, and whether the user can view any structure. The tab appears only when
 * every check passes and none of them throws.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.plugin.keyboardshortcut.KeyboardShortcutManager;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectStructureTabPanel extends AbstractProjectTabPanel {
  private static final Logger logger = LoggerFactory.getLogger(ProjectStructureTabPanel.class);

  private final PluginAccessor pluginAccessor;
  private final StructureConfiguration myConfiguration;
  private final StructureLicenseManager myLicenseManager;
  private final KeyboardShortcutManager myShortcutManager;
  private final StructureManager myStructureManager;
  private final StructurePluginHelper myPluginHelper;
  private final I18nHelper.BeanFactory myI18nFactory;
  private final FeatureManager myFeatureManager;

  public ProjectStructureTabPanel(JiraAuthenticationContext jiraAuthenticationContext, PluginAccessor pluginAccessor,
      StructureConfiguration configuration, StructureLicenseManager licenseManager,
      KeyboardShortcutManager shortcutManager, StructureManager structureManager, StructurePluginHelper pluginHelper,
      I18nHelper.BeanFactory i18nFactory, FeatureManager featureManager)
  {
    super(jiraAuthenticationContext);
    this.pluginAccessor = pluginAccessor;
    myConfiguration = configuration;
    myLicenseManager = licenseManager;
    myShortcutManager = shortcutManager;
    myStructureManager = structureManager;
    myPluginHelper = pluginHelper;
    myI18nFactory = i18nFactory;
    myFeatureManager = featureManager;
  }

  @Override
  public String getHtml(BrowseContext ctx) {
    // The shortcuts are required before the HTML is produced, so the rendered tab can use the
    // issue-action shortcuts.
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issueaction);
    Map<String, Object> params = WebElementsUtil.buildProjectTabContextParams(ctx.getUser(), ctx.getProject(),
        authenticationContext, myI18nFactory, myPluginHelper);
    return descriptor.getHtml("view", params);
  }

  @Override
  public boolean showPanel(BrowseContext ctx) {
    // if Project-centric navigation feature is enabled, do not show the tab
    User user = ctx == null ? null : ctx.getUser();
    try {
      // A null context gives a null user, which is passed on as is to the feature check.
      ApplicationUser auser = ApplicationUsers.from(user);
      // The version signature selects the flag semantics: at or above the threshold, navigation
      // counts as on unless the "Disabled" flag is set for the user; below it, navigation is on
      // only when the positive flag is set.
      boolean jira64 = Util.getJiraVersionSignature() >= 60400;
      boolean projectNavEnabled;
      if (jira64) {
        projectNavEnabled = !myFeatureManager.isEnabledForUser(auser, "com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
      } else {
        projectNavEnabled = myFeatureManager.isEnabledForUser(auser, "com.atlassian.jira.projects.ProjectCentricNavigation");
      }
      if (projectNavEnabled)
        return false;
    } catch (Exception e) {
      logger.warn("error checking project panel applicability", e);
      return false;
    }

    try {
      // The license is checked before plugin state and project configuration, so an unlicensed
      // instance does no further lookups.
      if (!myLicenseManager.hasAnyLicense())
        return false;

      if (!pluginAccessor.isPluginEnabled("com.almworks.jira.structure"))
        return false;

      // A null context is rejected here, after the navigation check has already run with a null
      // user.
      return ctx != null && myConfiguration.isProjectEnabled(ctx.getProject())
        && myStructureManager.hasStructuresForUser(user, PermissionLevel.VIEW);
    } catch (StructureStoppedException e) {
      return false;
    }
  }
}
