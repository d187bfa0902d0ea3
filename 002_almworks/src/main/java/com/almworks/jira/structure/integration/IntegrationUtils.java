/*
 * Reads a plugin's version from its plugin information, returning "unknown" when the plugin or its
 * information is null.
 */
package com.almworks.jira.structure.integration;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

public class IntegrationUtils {
  private static final String VERSION_UNKNOWN = "unknown";

  public static String getVersion(Plugin plugin) {
    if (plugin == null)
      return VERSION_UNKNOWN;
    PluginInformation info = plugin.getPluginInformation();
    if (info == null)
      return VERSION_UNKNOWN;
    return info.getVersion();
  }
}
