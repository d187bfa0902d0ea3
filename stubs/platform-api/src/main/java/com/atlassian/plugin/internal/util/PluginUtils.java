/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.internal.util;

public class PluginUtils {
    /** A plug-in needs a restart when one of its modules says so; the stand-in loads plug-ins at start only. */
    public static boolean doesPluginRequireRestart(com.atlassian.plugin.Plugin plugin) { return false; }
}
