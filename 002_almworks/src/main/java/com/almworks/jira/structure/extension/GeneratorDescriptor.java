/*
 * Descriptor for structure generators that extends the automation descriptor with three messages
 * shown when an add, move or remove is blocked. The messages are read from the XML element in init
 * after the base settings and are localized on each call using the descriptor's i18n bean. The
 * concrete subclasses only fix the generator type.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.util.ResourcedText;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public class GeneratorDescriptor<G extends StructureGenerator> extends AutomationDescriptor<G> {
  private ResourcedText myAddBlocked;
  private ResourcedText myMoveBlocked;
  private ResourcedText myRemoveBlocked;

  public GeneratorDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    // Base settings are loaded first, so label and icons are ready as well once this method
    // returns.
    super.init(plugin, element);
    myAddBlocked = ResourcedText.configuredText(element, "add-blocked-message");
    myMoveBlocked = ResourcedText.configuredText(element, "move-blocked-message");
    myRemoveBlocked = ResourcedText.configuredText(element, "remove-blocked-message");
  }

  /**
   * Resolved on every call, so the text follows the current user's locale; requires init to have
   * run.
   */
  public String getAddBlockedMessage() {
    return myAddBlocked.getText(getI18nBean());
  }

  public String getMoveBlockedMessage() {
    return myMoveBlocked.getText(getI18nBean());
  }

  public String getRemoveBlockedMessage() {
    return myRemoveBlocked.getText(getI18nBean());
  }
}
