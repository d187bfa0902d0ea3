/*
 * Adapts a Jira plugin module descriptor to the AutomationDescriptor interface by handing every
 * property to an AutomationDescriptorCommon built from the module's XML element. init first runs
 * the framework's own init, then wraps the element in ElementDelegateJ10 and builds the helper.
 * Every getter depends on that helper, so init must run before any of them. Texts that need
 * translation pass the descriptor's i18n bean to the helper on each call.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.extension.AutomationDescriptor;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import org.jetbrains.annotations.Nullable;

public class AutomationDescriptorJ10<G> extends AbstractJiraModuleDescriptor<G> implements AutomationDescriptor<G> {

  /**
   * Volatile, so a helper assigned in init on one thread is visible to other threads that later
   * call the getters; it stays null until init runs.
   */
  private volatile AutomationDescriptorCommon myAutomationDescriptorCommon;

  protected AutomationDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // Runs after super.init so the framework has finished its own parsing of the same element
    // before the helper reads it.
    myAutomationDescriptorCommon = new AutomationDescriptorCommon(new ElementDelegateJ10(element));
  }

  @Nullable
  @Override
  public String getIconSpanClass() {
    return myAutomationDescriptorCommon.getIconSpanClass();
  }

  @Nullable
  @Override
  public String getIconSpanClass(@Nullable String iconPrefix) {
    return myAutomationDescriptorCommon.getIconSpanClass(iconPrefix);
  }

  @Override
  public String getModuleTypeKey() {
    return myAutomationDescriptorCommon.getModuleTypeKey();
  }

  @SuppressWarnings("deprecation")
  @Override
  public String getLabel() {
    // The label comes from a deprecated getter, hence the suppressed warning; the i18n bean is
    // fetched again on every call.
    return myAutomationDescriptorCommon.getLabel(getI18nBean());
  }

  @Override
  public String getDialogTitle() {
    return myAutomationDescriptorCommon.getDialogTitle(getI18nBean());
  }

  @HtmlSafe
  @Nullable
  @Override
  public String getDialogDescriptionHtml() {
    return myAutomationDescriptorCommon.getDialogDescriptionHtml(getI18nBean());
  }

  @Nullable
  @Override
  public Integer getGroup() {
    return myAutomationDescriptorCommon.getGroup();
  }
}
