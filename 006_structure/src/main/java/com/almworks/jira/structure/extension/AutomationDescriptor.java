package com.almworks.jira.structure.extension;

import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The descriptor of an automation module (a generator or an effector), as the host-version twins implement it:
 * how the module is shown in the automation menus and dialogs.
 */
public interface AutomationDescriptor<G> extends ModuleDescriptorBridge<G> {
  /**
   * The module's key within its plug-in; together with the plug-in key it names the module.
   */
  String getKey();

  String getPluginKey();

  /**
   * The plug-in that declares the module.
   */
  Plugin getPlugin();

  /**
   * The icon's CSS class; the overload below chooses the icon set's prefix.
   */
  String getIconSpanClass();

  /** The icon's CSS class, with the prefix of the icon set (a default prefix when null). */
  String getIconSpanClass(@Nullable String iconPrefix);

  /** The module's type as the client names it (e.g. "inserter"). */
  String getModuleTypeKey();

  /**
   * The module's name as the menus show it.
   */
  String getLabel();

  String getDialogTitle();

  /**
   * HTML, not plain text.
   */
  String getDialogDescriptionHtml();

  /** The resource of the type and name that the module declares, null when it has none. */
  @Nullable
  com.atlassian.plugin.elements.ResourceDescriptor getResourceDescriptor(String type, String name);

  /** The module's resource of that name, rendered without parameters. */
  String getHtml(String resourceName);

  /** The module's resource of that name, rendered with the parameters (a summary, a form). */
  String getHtml(String resourceName, Map<String, ?> params);

  /** The texts in the current user's language. */
  I18nHelper getI18nBean();

  /** The module's parameters ({@code <param>} elements). */
  Map<String, String> getParams();

  /** The menu group of the module, null when it has none. */
  @Nullable
  Integer getGroup();
}
