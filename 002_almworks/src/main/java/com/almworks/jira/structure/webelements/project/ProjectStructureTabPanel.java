/*
 * Supplies a JIRA project tab panel for Structure: showPanel decides whether the tab appears and
 * getHtml renders it from the descriptor's "view" template. Both use only constructor-injected
 * services and keep no state between calls. showPanel runs its checks in a fixed order (feature
 * flag, license, plugin enabled, project enabled, visible structures) and returns false at the
 * first that fails. A StructureStoppedException from these checks also hides the tab.
 */
package com.almworks.jira.structure.webelements.project;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.plugin.keyboardshortcut.KeyboardShortcutManager;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class renders Structure panel in JIRA Project.<br>
 * This panel is shown only if Structure is licensed and enabled for particular JIRA project, and the user
 * has non-archived structures.
 */

public class ProjectStructureTabPanel extends AbstractProjectTabPanel {
  private static final Logger logger = LoggerFactory.getLogger(ProjectStructureTabPanel.class);

  /**
   * The shortcut manager, plugin helper, i18n factory and param factory serve getHtml. The plugin
   * accessor, configuration, license manager, structure manager and feature manager serve
   * showPanel.
   */
  private final PluginAccessor myPluginAccessor;
  private final StructureConfiguration myConfiguration;
  private final StructureLicenseManager myLicenseManager;
  private final KeyboardShortcutManager myShortcutManager;
  private final StructureManager myStructureManager;
  private final StructurePluginHelper myPluginHelper;
  private final I18nHelper.BeanFactory myI18nFactory;
  private final FeatureManager myFeatureManager;
  private final VelocityParamFactory myParamFactory;

  public ProjectStructureTabPanel(JiraAuthenticationContext jiraAuthenticationContext,
                                  PluginAccessor pluginAccessor,
                                  StructureConfiguration configuration,
                                  StructureLicenseManager licenseManager,
                                  KeyboardShortcutManager shortcutManager,
                                  StructureManager structureManager,
                                  StructurePluginHelper pluginHelper,
                                  I18nHelper.BeanFactory i18nFactory,
                                  FeatureManager featureManager,
                                  VelocityParamFactory paramFactory)
  {
    super(jiraAuthenticationContext);
    myPluginAccessor = pluginAccessor;
    myConfiguration = configuration;
    myLicenseManager = licenseManager;
    myShortcutManager = shortcutManager;
    myStructureManager = structureManager;
    myPluginHelper = pluginHelper;
    myI18nFactory = i18nFactory;
    myFeatureManager = featureManager;
    myParamFactory = paramFactory;
  }

  @Override
  public String getHtml(BrowseContext ctx) {
    // Registers the issue-action keyboard shortcuts for the page showing this panel.
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issueaction);

    // Unlike showPanel, this assumes ctx is non-null, since the user and project are read from it
    // directly.
    Map<String, Object> params =
      WebElementsUtil.buildProjectTabContextParams(ctx.getUser(), ctx.getProject(), authenticationContext,
        myI18nFactory, myPluginHelper, myParamFactory);

    // The "view" resource of this module's descriptor turns the params into the tab HTML.
    return descriptor.getHtml("view", params);
  }

  @Override
  public boolean showPanel(BrowseContext ctx) {
    // A null ctx still reaches the feature-flag check with a null user. The final condition then
    // returns false before the project is read.
    ApplicationUser user = ctx == null ? null : ctx.getUser();
    if (isPanelRenderedViaWebItem(user)) {
      return false;
    }

    try {
      // Any missing license hides the tab before the plugin and project lookups run.
      if (!myLicenseManager.hasAnyLicense()) {
        return false;
      }

      // Checks the Structure plugin by its key, so a disabled plugin hides the tab even when a
      // license exists.
      if (!myPluginAccessor.isPluginEnabled("com.almworks.jira.structure")) {
        return false;
      }

      // The && chain short-circuits: a project that is not enabled skips the structure query. That
      // query is called without the ctx user.
      return ctx != null && myConfiguration.isProjectEnabled(ctx.getProject()) && myStructureManager.hasNonArchivedStructuresForUser();
    } catch (StructureStoppedException e) {
      return false;
    }
  }

  /**
   * Returns true unless project-centric navigation is disabled for the user; in that case the panel
   * is not shown as a project tab panel. Errors are treated as true.
   */
  private boolean isPanelRenderedViaWebItem(ApplicationUser user) {
    try {
      // Example: if the ProjectCentricNavigation.Disabled flag is on for this user,
      // isEnabledForUser returns true and this method returns false. showPanel then goes on to its
      // other checks.
      return !myFeatureManager.isEnabledForUser(user, "com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
    } catch (Exception e) {
      logger.warn("error checking project panel applicability", e);
      // Returning true on error makes showPanel return false, so a failed flag lookup hides the
      // tab.
      return true;
    }
  }
}
