/*
 * Holds this plugin's key, the full keys of its two panels and the built-in attachment panel, the
 * two mode values and the mode property key.
 */
package com.almworks.jira.psdpreview;

public interface PluginKeys {

    String PLUGIN_KEY = "com.almworks.jira.psd-preview";

    String REPLACE_PANEL_KEY = PLUGIN_KEY + ":attachmentmodule";

    String SEPARATE_PANEL_KEY = PLUGIN_KEY + ":psd-attachmentmodule";

    String SYSTEM_PANEL_KEY = "com.atlassian.jira.jira-view-issue-plugin:attachmentmodule";

    String REPLACE_MODE = "replace";

    String SEPARATE_MODE = "separate";

    String PANEL_MODE_KEY = PLUGIN_KEY + ".mode";

}
