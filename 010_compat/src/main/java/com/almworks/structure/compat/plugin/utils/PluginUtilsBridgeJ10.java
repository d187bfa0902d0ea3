/*
 * Passes a plugin to the platform PluginUtils restart check and returns its answer unchanged.
 */
package com.almworks.structure.compat.plugin.utils;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.internal.util.PluginUtils;

public class PluginUtilsBridgeJ10 {
  public static boolean doesPluginRequireRestart(Plugin plugin) {
    return PluginUtils.doesPluginRequireRestart(plugin);
  }
}
