/*
 * Configures the shared switching license manager for the Pages app. The constructor passes every
 * dependency on unchanged. createVendorManager supplies a private vendor manager tied to the Pages
 * plugin key and its license property keys.
 */
package com.almworks.structure.pages.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.structure.commons.license.AbstractSwitchingLicenseManager;
import com.almworks.structure.commons.license.AbstractVendorLicenseManager;
import com.almworks.structure.commons.license.CertificateManager;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.jetbrains.annotations.NotNull;

public class PagesSwitchingLicenseManager extends AbstractSwitchingLicenseManager {
  public PagesSwitchingLicenseManager(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager,
    CertificateManager certificateManager, PluginLicenseManager pacLicenseManager, AppSupportStoreReader appSupportStore,
    PluginAccessor pluginAccessor, SyncToolsFactory syncToolsFactory)
  {
    super(applicationProperties, jiraLicenseManager, certificateManager, pacLicenseManager, appSupportStore, pluginAccessor,
      syncToolsFactory);
  }

  @NotNull
  @Override
  protected AbstractVendorLicenseManager createVendorManager(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager,
      CertificateManager certificateManager, AppSupportStoreReader appSupportStore) {
    // The plugin accessor and sync tools factory are read from inherited fields, not from this
    // method's parameters.
    return new PagesVendorLicenseManager(applicationProperties, jiraLicenseManager, certificateManager, appSupportStore, myPluginAccessor,
      mySyncToolsFactory);
  }

  /**
   * Differs from its base only in the fixed constants passed to the superclass and in the plugin
   * key it returns.
   */
  private static class PagesVendorLicenseManager extends AbstractVendorLicenseManager {

    public PagesVendorLicenseManager(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager,
      CertificateManager certificateManager, AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor, SyncToolsFactory syncToolsFactory)
    {
      // The numeric value and both key strings are fixed here and shared by every instance;
      // changing them changes what the base manager is configured with.
      super(applicationProperties, jiraLicenseManager, certificateManager, appSupportStore, pluginAccessor, syncToolsFactory, 112L,
        "com.almworks.structure.pages.license", "com.almworks.structure.pages.license.starttime");
    }

    @Override
    protected String getPluginKey() {
      // Matches the product key reported by PagesAppSupportInfo.
      return "com.almworks.structure.pages";
    }
  }
}
