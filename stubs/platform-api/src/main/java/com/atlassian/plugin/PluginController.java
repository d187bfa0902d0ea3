/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface PluginController {
    void enablePlugins(String... keys);

    void disablePlugin(String key);

    void enablePluginModule(String completeKey);

    void disablePluginModule(String completeKey);
    void disablePluginWithoutPersisting(String key);

    /**
     * Does nothing here; the real controller enables the plug-in.
     */
    default void enablePlugin(String key) {
    }
}
