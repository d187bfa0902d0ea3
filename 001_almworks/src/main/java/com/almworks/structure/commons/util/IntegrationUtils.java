/*
 * Reads a plugin's version string and falls back to "unknown" when either the plugin or its
 * information object is null.
 */
package com.almworks.structure.commons.util;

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
