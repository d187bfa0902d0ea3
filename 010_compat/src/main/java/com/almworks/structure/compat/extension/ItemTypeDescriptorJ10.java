/*
 * Describes a structure item type module. Its icon class, titles, display text, weight and hidden
 * flag come from an ItemTypeDescriptorCommon that init builds from the module XML after running
 * the framework's own init. Translated texts are resolved by passing the descriptor's i18n bean
 * with each call. All getters rely on the helper, so init must come first.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

public class ItemTypeDescriptorJ10 extends AbstractJiraModuleDescriptor<StructureItemType<?>>
  implements ItemTypeDescriptor {

  /**
   * Volatile so that the helper assigned in init is visible to threads that call the getters
   * later; it is null before init.
   */
  private volatile ItemTypeDescriptorCommon myDescriptorCommon;

  protected ItemTypeDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myDescriptorCommon = new ItemTypeDescriptorCommon(new ElementDelegateJ10(element));
  }

  @Override
  public String getIconSpanClass() {
    return myDescriptorCommon.getIconSpanClass();
  }

  @Override
  public String getDisplayableText(String... params) {
    // The varargs parameters are passed on as given, together with the i18n bean, so the helper
    // builds the text from both.
    return myDescriptorCommon.getDisplayableText(getI18nBean(), params);
  }

  public String getTitle() {
    return myDescriptorCommon.getTitle(getI18nBean());
  }

  @Override
  public String getNewItemTitle() {
    return myDescriptorCommon.getNewItemTitle(getI18nBean());
  }

  @Override
  public Integer getWeight() {
    return myDescriptorCommon.getWeight();
  }

  @Override
  public Boolean isHidden() {
    // Returns the boxed Boolean from the helper as is, with no conversion to a primitive.
    return myDescriptorCommon.isHidden();
  }

}
