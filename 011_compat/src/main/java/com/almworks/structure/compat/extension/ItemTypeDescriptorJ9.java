/*
 * Describes a structure item type module. init lets the Jira base class parse the XML element and
 * then builds an ItemTypeDescriptorCommon over it, and every getter answers from that helper. Text
 * getters pass the Jira i18n bean, while icon class, weight and hidden flag come straight from the
 * helper. Each getter needs init to have run first, because the helper field is null before it.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public class ItemTypeDescriptorJ9 extends AbstractJiraModuleDescriptor<StructureItemType> implements ItemTypeDescriptor {
  /**
   * Volatile so that a helper assigned in init is visible to threads that later read the
   * descriptor.
   */
  private volatile ItemTypeDescriptorCommon myDescriptorCommon;

  protected ItemTypeDescriptorJ9(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException
  {
    super.init(plugin, element);
    myDescriptorCommon = new ItemTypeDescriptorCommon(new ElementDelegateJ9(element));
  }

  @Override
  public String getIconSpanClass() {
    return myDescriptorCommon.getIconSpanClass();
  }

  @Override
  public String getDisplayableText(String... imageUrlRebases) {
    // The rebase values go to the helper unchanged; a call with none passes an empty array, not
    // null.
    return myDescriptorCommon.getDisplayableText(getI18nBean(), imageUrlRebases);
  }

  @Override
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
    return myDescriptorCommon.isHidden();
  }

}
