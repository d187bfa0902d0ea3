/*
 * Extends the automation descriptor with messages for generator modules. Its init runs the parent
 * init, which builds the automation helper, and then wraps the element again for a
 * GeneratorDescriptorCommon. The three blocked-message getters localize through the i18n bean and
 * need init to have run.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public class GeneratorDescriptorJ9<G extends StructureGenerator> extends AutomationDescriptorJ9<G> {
  /**
   * Kept beside the parent's helper; it is assigned after super.init, so both helpers are set once
   * init returns.
   */
  private volatile GeneratorDescriptorCommon myGeneratorDescriptorCommon;

  protected GeneratorDescriptorJ9(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element)
    throws PluginParseException
  {
    super.init(plugin, element);
    myGeneratorDescriptorCommon = new GeneratorDescriptorCommon(new ElementDelegateJ9(element));
  }

  public String getAddBlockedMessage() {
    // Each blocked-message getter passes the i18n bean so the helper resolves its text with the
    // descriptor's authentication context.
    return myGeneratorDescriptorCommon.getAddBlockedMessage(getI18nBean());
  }

  public String getMoveBlockedMessage() {
    return myGeneratorDescriptorCommon.getMoveBlockedMessage(getI18nBean());
  }

  public String getRemoveBlockedMessage() {
    return myGeneratorDescriptorCommon.getRemoveBlockedMessage(getI18nBean());
  }
}
