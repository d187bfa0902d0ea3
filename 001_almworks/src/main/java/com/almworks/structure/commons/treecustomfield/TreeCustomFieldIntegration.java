/*
 * Reads the display name from an option object of a third-party tree custom field plugin by
 * calling its getName method reflectively, without referring to any of that plugin's classes. The
 * plugin accessor is used only to look up the plugin's version, which goes into the warning logged
 * when that call fails. On failure the method returns null.
 */
package com.almworks.structure.commons.treecustomfield;

import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.IntegrationUtils;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeCustomFieldIntegration {
  private static final Logger logger = LoggerFactory.getLogger(TreeCustomFieldIntegration.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  public static final String PLUGIN_KEY = "ru.slie.jira.tree-customfield";
  public static final String SINGLE_FIELD_TYPE_KEY = PLUGIN_KEY + ":tree-single-customfield";
  public static final String MULTI_FIELD_TYPE_KEY = PLUGIN_KEY + ":tree-multi-customfield";

  private final PluginAccessor myPluginAccessor;

  public TreeCustomFieldIntegration(PluginAccessor pluginAccessor) {
    myPluginAccessor = pluginAccessor;
  }

  @Nullable
  private Plugin getPlugin() {
    return myPluginAccessor.getPlugin(PLUGIN_KEY);
  }

  @Nullable
  public String getName(@NotNull Object treeOption) {
    try {
      // The cast expects a String; a ClassCastException from any other return type is caught below
      // like any failure of the reflective call.
      return (String) CommonHacks.callMethod(treeOption, "getName");
    } catch (Exception ex) {
      // Any exception is logged under the fixed key "tree-customfield-error" rather than rethrown,
      // so callers must be ready for a null name.
      considerateLogger.warn("tree-customfield-error",
        "Unable to return value of Tree Custom Field, Tree CustomField plugin version: " + IntegrationUtils.getVersion(getPlugin()), ex);
    }
    return null;
  }
}
