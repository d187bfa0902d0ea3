/*
 * Adds a structure tab to the version browse page. showPanel decides whether the tab appears.
 * createVelocityParams fills the template with the version's scope: a JQL query limited to the
 * version, a display name, the cookie and config key for the version tab, a
 * TabPanelLinksInfoProvider for issue operations, the project and the plugin helper.
 * WebElementsUtil fills the same keys for the project tab with project values.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.plugin.keyboardshortcut.KeyboardShortcutManager;
import com.atlassian.jira.plugin.versionpanel.BrowseVersionContext;
import com.atlassian.jira.plugin.versionpanel.impl.GenericTabPanel;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

import webwork.action.ActionContext;

public class VersionStructureTabPanel extends GenericTabPanel {
  private final PluginAccessor pluginAccessor;
  private final StructureConfiguration myConfiguration;
  private final StructureLicenseManager myLicenseManager;
  private final KeyboardShortcutManager myShortcutManager;
  private final StructureManager myStructureManager;
  private final StructurePluginHelper myPluginHelper;
  private final I18nHelper.BeanFactory myI18nFactory;

  public VersionStructureTabPanel(JiraAuthenticationContext jiraAuthenticationContext,
                                  SearchProvider searchProvider,
                                  PluginAccessor pluginAccessor,
                                  StructureConfiguration configuration,
                                  StructureLicenseManager licenseManager,
                                  KeyboardShortcutManager shortcutManager,
                                  StructureManager structureManager,
                                  StructurePluginHelper pluginHelper, I18nHelper.BeanFactory i18nFactory) {
    super(jiraAuthenticationContext, searchProvider);
    this.pluginAccessor = pluginAccessor;
    myConfiguration = configuration;
    myLicenseManager = licenseManager;
    myShortcutManager = shortcutManager;
    myStructureManager = structureManager;
    myPluginHelper = pluginHelper;
    myI18nFactory = i18nFactory;
  }

  @Override
  protected Map<String, Object> createVelocityParams(BrowseVersionContext ctx) {
    // Registers issue-action keyboard shortcuts for the page before the parameters are built.
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issueaction);
    Map<String, Object> params = super.createVelocityParams(ctx);
    params.put("error", "");
    // These values mark the version tab; the project tab uses "st-pt-config" and "project"
    // instead.
    params.put("configCookie", "st-vt-config");
    params.put("configKey", "version");
    // Translations follow the user of the browse context.
    I18nHelper i18nBean = myI18nFactory.getInstance(ctx.getUser());
    // Scope is the issues whose fix version is this one, e.g. version id 10010 gives "fixVersion =
    // 10010".
    params.put("scopeJQL", "fixVersion = " + ctx.getVersion().getId());
    params.put("scopeName", i18nBean.getText("common.concepts.version") + ": " + ctx.getVersion().getName());
    params.put("pageType", "version");
    // Operations are looked up for the browse context's user and the current WebWork request.
    params.put("action", new TabPanelLinksInfoProvider(ctx.getUser(), ActionContext.getRequest(), i18nBean));
    params.put("project", ctx.getProject());
    params.put("helper", myPluginHelper);
    return params;
  }

  @Override
  public boolean showPanel(BrowseVersionContext ctx) {
    // Returns true only if some license exists, the plugin is enabled, the parent panel would
    // show, the project is enabled and the user has at least one non-archived structure; these
    // checks run in that order.
    try {
      if (!myLicenseManager.hasAnyLicense())
        return false;
      if (!pluginAccessor.isPluginEnabled("com.almworks.jira.structure"))
        return false;
      if (!super.showPanel(ctx))
        return false;
      return ctx != null && myConfiguration.isProjectEnabled(ctx.getProject()) && myStructureManager.hasNonArchivedStructuresForUser();
    } catch (StructureStoppedException e) {
      return false;
    }
  }
}
