/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.internal.util;

public class PluginUtils {
    /** A plug-in needs a restart when one of its module descriptors is marked so, unless the host runs in dev mode. */
    public static boolean doesPluginRequireRestart(com.atlassian.plugin.Plugin plugin) {
        if (Boolean.getBoolean("atlassian.dev.mode")) return false;
        return plugin.getModuleDescriptors().stream().anyMatch(d -> d.getClass().isAnnotationPresent(com.atlassian.plugin.descriptors.RequiresRestart.class));
    }
}
