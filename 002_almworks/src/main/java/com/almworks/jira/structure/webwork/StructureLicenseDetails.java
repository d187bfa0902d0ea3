package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.license.web.AbstractLicenseDetailsAction;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

/**
 * Admin page of the Structure plug-in's licence: the shared licence page action with Structure's key, page and
 * links, as the 2.x page ({@code web.actions.StructureLicenseDetails}) had them.
 */
public class StructureLicenseDetails extends AbstractLicenseDetailsAction {
  private final ThirdPartyPluginLicenseStorageManager myPluginLicenseManager;

  public StructureLicenseDetails(StructureLicenseManager licenseManager, JiraLicenseManager jiraLicenseManager,
    ApplicationProperties applicationProperties, PluginAccessor pluginAccessor,
    ThirdPartyPluginLicenseStorageManager pluginLicenseManager)
  {
    super(licenseManager, jiraLicenseManager, applicationProperties, pluginAccessor);
    myPluginLicenseManager = pluginLicenseManager;
  }

  @Override
  protected String getLicenseRedirect() {
    // Path of this licence page in the admin area, used as the redirect target.
    return "/secure/admin/StructureLicenseDetails.jspa";
  }

  @Override
  protected String getPluginKey() {
    // Also the last part of the marketplace link.
    return "com.almworks.jira.structure";
  }

  @Override
  public String getEvaluationUrl() {
    // The server ID is URL-encoded for the query string.
    return "http://vendor.example/evaluate.html?serverId=" + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  @Override
  public String getEvaluationMailUrl() {
    return "mailto:sales@vendor.example?subject="
      + "Structure License Request, Server ID ".replaceAll("\\s", "%20")
      + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  @Override
  public String getRenewalMailUrl() {
    return "mailto:sales@vendor.example?subject="
      + "Structure Renewal Request, Server ID ".replaceAll("\\s", "%20")
      + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  /**
   * Returns null when the license storage plugin cannot be resolved.
   */
  @Override
  public String getUpmManageUrl() {
    try {
      return myPluginLicenseManager.getPluginManagementUri().toString();
    } catch (PluginLicenseStoragePluginUnresolvedException e) {
      return null;
    }
  }

  @Override
  public String getMarketplaceUrl() {
    return "https://marketplace.example/plugins/" + getPluginKey();
  }
}
