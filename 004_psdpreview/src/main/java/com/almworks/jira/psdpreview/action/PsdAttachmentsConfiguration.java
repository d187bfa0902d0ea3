/*
 * Admin web action that switches how PSD attachments appear on issue pages between a "replace"
 * mode and a "separate" mode. Each switch stores the mode name in application properties, turns
 * three plugin modules on or off, and redirects back to the default view. The view reads the
 * current mode from a snapshot of those modules' enabled flags, which is taken lazily once per
 * action instance, along with the license expiry state and date.
 */
package com.almworks.jira.psdpreview.action;

import com.almworks.jira.psdpreview.LicenseManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.webresource.WebResourceManager;

@SupportedMethods({RequestMethod.GET})
public class PsdAttachmentsConfiguration extends JiraWebActionSupport {

  private final PluginAccessor pluginAccessor;
  private final PluginController pluginController;
  private final WebResourceManager webResourceManager;
  private final LicenseManager licenseManager;
  private final ApplicationProperties applicationProperties;

  // Null until getModeStates first runs; after that it is reused for the rest of this action
  // instance.
  private ModesState modeStates;

  public PsdAttachmentsConfiguration(PluginAccessor pluginAccessor, PluginController pluginController,
      WebResourceManager webResourceManager, LicenseManager licenseManager,
      ApplicationProperties applicationProperties) {
    this.pluginAccessor = pluginAccessor;
    this.pluginController = pluginController;
    this.webResourceManager = webResourceManager;
    this.licenseManager = licenseManager;
    this.applicationProperties = applicationProperties;
  }

  @Override
  public String doDefault() throws Exception {
    return super.doDefault();
  }

  @RequiresXsrfCheck
  public String doReplace() throws Exception {
    // Saves the mode name, then enables this plugin's own attachment module and disables both the
    // PSD-only module and the system attachment module, which is the combination
    // isReplaceModeActive tests for.
    applicationProperties.setString("com.almworks.jira.psd-preview.mode", "replace");
    pluginController.enablePluginModule("com.almworks.jira.psd-preview:attachmentmodule");
    pluginController.disablePluginModule("com.almworks.jira.psd-preview:psd-attachmentmodule");
    pluginController.disablePluginModule("com.atlassian.jira.jira-view-issue-plugin:attachmentmodule");
    // Redirects to the GET default view, so reloading the resulting page does not repeat the
    // change.
    return getRedirect("/secure/admin/PsdAttachmentsConfiguration!default.jspa");
  }

  @RequiresXsrfCheck
  public String doSeparate() throws Exception {
    // Mirrors doReplace: the PSD-only and system attachment modules end up enabled and the
    // replacing module disabled, which matches isSeparateModeActive.
    applicationProperties.setString("com.almworks.jira.psd-preview.mode", "separate");
    pluginController.enablePluginModule("com.almworks.jira.psd-preview:psd-attachmentmodule");
    pluginController.enablePluginModule("com.atlassian.jira.jira-view-issue-plugin:attachmentmodule");
    pluginController.disablePluginModule("com.almworks.jira.psd-preview:attachmentmodule");
    return getRedirect("/secure/admin/PsdAttachmentsConfiguration!default.jspa");
  }

  public boolean isLicenseExpired() {
    return licenseManager.isLicenseExpired();
  }

  public String expirationDate() {
    // Shows the license expiry as a date only, formatted with the action's date-time formatter.
    return getDateTimeFormatter().withStyle(DateTimeStyle.DATE).format(licenseManager.expirationDate());
  }

  public ModesState getModeStates() {
    // Built once, so isReplaceModeActive and isSeparateModeActive read the same snapshot of module
    // states.
    if (modeStates == null) {
      modeStates = new ModesState(pluginAccessor);
    }
    return modeStates;
  }

  public boolean isReplaceModeActive() {
    return getModeStates().isReplaceModeActive();
  }

  public boolean isSeparateModeActive() {
    return getModeStates().isSeparateModeActive();
  }

  public WebResourceManager getWebResourceManager() {
    return webResourceManager;
  }

  // Snapshot of which attachment panels are currently enabled
  private class ModesState {
    private final boolean systemPanelEnabled;
    private final boolean replacePanelEnabled;
    private final boolean separatePanelEnabled;

    public ModesState(PluginAccessor pluginAccessor) {
      this.systemPanelEnabled = pluginAccessor.isPluginModuleEnabled("com.atlassian.jira.jira-view-issue-plugin:attachmentmodule");
      this.replacePanelEnabled = pluginAccessor.isPluginModuleEnabled("com.almworks.jira.psd-preview:attachmentmodule");
      this.separatePanelEnabled = pluginAccessor.isPluginModuleEnabled("com.almworks.jira.psd-preview:psd-attachmentmodule");
    }

    public boolean isReplaceModeActive() {
      // True only for exactly this combination; any other mix, such as all three modules enabled,
      // makes both mode getters return false.
      return replacePanelEnabled && !systemPanelEnabled && !separatePanelEnabled;
    }

    public boolean isSeparateModeActive() {
      // For example, system on, PSD-only on and replacing off gives true here and false in
      // isReplaceModeActive.
      return separatePanelEnabled && systemPanelEnabled && !replacePanelEnabled;
    }
  }
}
