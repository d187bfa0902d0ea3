/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public enum PluginState {
    INSTALLED, ENABLING, ENABLED, DISABLING, DISABLED, UNINSTALLED;
}
