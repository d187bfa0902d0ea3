package com.almworks.jira.structure.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.structure.commons.license.CertificateManager;
import com.almworks.structure.commons.license.LicenseManagerImpl;
import com.almworks.structure.commons.license.LicenseTimeEnv;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * The main plug-in's license manager (module "license-manager"): the shared license sources with Structure's
 * product id, license property keys and plug-in key.
 */
public class StructureLicenseManagerImpl extends LicenseManagerImpl {
  private static final long STRUCTURE_PRODUCT_ID = 111;
  private static final String STRUCTURE_LICENSE = "com.almworks.structure.license";
  /**
   * The start-time key is the license key with ".starttime" appended, giving
   * "com.almworks.structure.license.starttime".
   */
  private static final String STRUCTURE_START_TIME = STRUCTURE_LICENSE + ".starttime";
  private static final String STRUCTURE_PLUGIN_KEY = "com.almworks.jira.structure";

  public StructureLicenseManagerImpl(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager,
    PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor,
    SyncToolsFactory syncToolsFactory)
  {
    // A new certificate manager and time environment are made for each instance. The constants go
    // in the order the base constructor takes them: product id, license key, plug-in key,
    // start-time key.
    super(applicationProperties, jiraLicenseManager, new CertificateManager(), pluginLicenseManager, appSupportStore,
      pluginAccessor, new LicenseTimeEnv(), syncToolsFactory, STRUCTURE_PRODUCT_ID, STRUCTURE_LICENSE, STRUCTURE_PLUGIN_KEY,
      STRUCTURE_START_TIME);
  }
}
