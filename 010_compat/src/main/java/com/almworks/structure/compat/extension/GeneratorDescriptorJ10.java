/*
 * Extends the automation descriptor for structure generators with messages shown when adding,
 * moving or removing is blocked. init chains to the parent first, so the automation helper is
 * built before the GeneratorDescriptorCommon. Each helper reads the same element through its own
 * ElementDelegateJ10 wrapper. Every message getter needs init to have run.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

public class GeneratorDescriptorJ10<G extends StructureGenerator> extends AutomationDescriptorJ10<G> {
  /**
   * Volatile for the same reason as the parent's helper: init assigns it, and later getter calls
   * may come from other threads.
   */
  private volatile GeneratorDescriptorCommon myGeneratorDescriptorCommon;

  protected GeneratorDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myGeneratorDescriptorCommon = new GeneratorDescriptorCommon(new ElementDelegateJ10(element));
  }

  public String getAddBlockedMessage() {
    // The i18n bean is fetched on each call and handed to the helper together with its parsed
    // data.
    return myGeneratorDescriptorCommon.getAddBlockedMessage(getI18nBean());
  }

  public String getMoveBlockedMessage() {
    return myGeneratorDescriptorCommon.getMoveBlockedMessage(getI18nBean());
  }

  public String getRemoveBlockedMessage() {
    return myGeneratorDescriptorCommon.getRemoveBlockedMessage(getI18nBean());
  }
}
