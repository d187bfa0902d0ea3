/*
 * Adds a tab to JIRA's component browse page and fills the context for its Velocity template.
 * showPanel gates visibility through a chain of checks: some license present, the plugin key
 * enabled, the base panel's own check, the project enabled in configuration and the user having a
 * non-archived structure. It returns false as soon as one fails or the structure services report
 * they are stopped. createVelocityParams starts from the base class map and adds component-scoped
 * values: a JQL scope, a localized scope label, the page type, a link-info provider, the project
 * and the plugin helper.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.plugin.componentpanel.BrowseComponentContext;
import com.atlassian.jira.plugin.componentpanel.impl.GenericTabPanel;
import com.atlassian.jira.plugin.keyboardshortcut.KeyboardShortcutManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

import webwork.action.ActionContext;

public class ComponentStructureTabPanel extends GenericTabPanel {
  private final PluginAccessor pluginAccessor;
  private final StructureConfiguration myConfiguration;
  private final StructureLicenseManager myLicenseManager;
  private final KeyboardShortcutManager myShortcutManager;
  private final StructureManager myStructureManager;
  private final StructurePluginHelper myPluginHelper;
  private final I18nHelper.BeanFactory myI18nFactory;

  public ComponentStructureTabPanel(
    JiraAuthenticationContext jiraAuthenticationContext,
    PluginAccessor pluginAccessor,
    StructureConfiguration configuration, StructureLicenseManager licenseManager,
    ProjectManager projectManager,
    KeyboardShortcutManager shortcutManager, StructureManager structureManager, StructurePluginHelper pluginHelper,
    FieldVisibilityManager fieldVisibilityManager, I18nHelper.BeanFactory i18nFactory)
  {
    super(projectManager, jiraAuthenticationContext, fieldVisibilityManager);
    this.pluginAccessor = pluginAccessor;
    myConfiguration = configuration;
    myLicenseManager = licenseManager;
    myShortcutManager = shortcutManager;
    myStructureManager = structureManager;
    myPluginHelper = pluginHelper;
    myI18nFactory = i18nFactory;
  }

  protected Map<String, Object> createVelocityParams(BrowseComponentContext ctx) {
    // Issue-action keyboard shortcuts are requested for this page before the parameters are built.
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issueaction);
    Map<String, Object> map = super.createVelocityParams(ctx);
    // The template always receives an empty error string on this path.
    map.put("error", "");
    map.put("configKey", "component");

    I18nHelper i18n = myI18nFactory.getInstance(ctx.getUser());
    // The scope is built from the component id: component id 10020 gives "component = 10020".
    map.put("scopeJQL", "component = " + ctx.getComponent().getId());
    // The label prefix comes from the user's locale, followed by the component's display name.
    map.put("scopeName", i18n.getText("common.concepts.component") + ": " + ctx.getComponent().getName());
    map.put("pageType", "component");
    // The link-info provider gets the current webwork request from ActionContext.
    map.put("action", new TabPanelLinksInfoProvider(ctx.getUser(), ActionContext.getRequest(), i18n));
    map.put("project", ctx.getProject());
    map.put("helper", myPluginHelper);
    return map;
  }

  public boolean showPanel(BrowseComponentContext ctx) {
    try {
      // Checks run in order and stop at the first failure, so without any license nothing else is
      // queried.
      if (!myLicenseManager.hasAnyLicense()) {
        return false;
      }
      if (!pluginAccessor.isPluginEnabled("com.almworks.jira.structure")) {
        return false;
      }
      if (!super.showPanel(ctx)) {
        return false;
      }
      // The project must be enabled in configuration and the user must have at least one
      // non-archived structure.
      return ctx != null && myConfiguration.isProjectEnabled(ctx.getProject()) && myStructureManager.hasNonArchivedStructuresForUser();
    } catch (StructureStoppedException e) {
      // A stopped structure service hides the tab instead of failing the page render.
      return false;
    }
  }

}
