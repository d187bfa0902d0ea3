/*
 * Exposes the platform's plugin restart check as a static call, passing the plugin through and
 * returning the library's answer unchanged.
 */
package com.almworks.structure.compat.plugin.utils;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.util.PluginUtils;

/**
 * Provides {@code PluginUtils} operations
 */
public class PluginUtilsBridgeJ9 {
    public static boolean doesPluginRequireRestart(final Plugin plugin) {
        return PluginUtils.doesPluginRequireRestart(plugin);
    }
}
